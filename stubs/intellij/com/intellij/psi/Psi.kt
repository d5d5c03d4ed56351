/* Stand-in for the IntelliJ Platform: a PsiFile is just a project's file here; its document comes from FileDocumentManager. */
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile) {
    val name: String get() = virtualFile.name
}

class PsiManager private constructor(private val project: Project) {
    fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory) null else PsiFile(project, file)

    companion object {
        // Each call gives a new PsiManager, where the platform returns the project's single
        // service.
        @JvmStatic fun getInstance(project: Project) = PsiManager(project)
    }
}

class PsiDocumentManager private constructor() {
    fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

    companion object {
        private val instance = PsiDocumentManager()
        @JvmStatic fun getInstance(project: Project) = instance
    }
}
