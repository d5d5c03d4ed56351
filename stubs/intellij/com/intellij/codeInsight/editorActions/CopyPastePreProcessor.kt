/* Stand-in for the IntelliJ Platform: the copy/paste hook the editor area runs pasted text through. */
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface CopyPastePreProcessor {
    fun preprocessOnCopy(file: PsiFile, startOffsets: IntArray, endOffsets: IntArray, text: String): String?
    fun preprocessOnPaste(project: Project, file: PsiFile, editor: Editor, text: String, rawText: RawText?): String
}

class RawText(@JvmField val rawText: String?)
