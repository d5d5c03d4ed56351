/*
 * Stand-in for the IntelliJ Platform: the highlighting daemon. restart() runs the plugin's
 * externalAnnotators (language JAVA: .java files) over the files open in the project's editor area
 * and marks what they annotate in the editors.
 */
package com.intellij.codeInsight.daemon

import com.intellij.ide.plugins.PluginXml
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager

class DaemonCodeAnalyzer private constructor(private val project: Project) {
    /**
     * This restart() runs every JAVA external annotator on the calling thread before returning,
     * and only for open .java files. The platform's restart() only schedules a new highlighting
     * pass.
     */
    fun restart() {
        for (editor in FileEditorManager.getInstance(project).editors) {
            if (!editor.file.name.endsWith(".java")) continue
            val file = PsiManager.getInstance(project).findFile(editor.file) ?: continue
            val marks = mutableListOf<Pair<TextRange, String>>()
            val holder = object : AnnotationHolder {
                override fun newAnnotation(severity: HighlightSeverity, message: String) = object : AnnotationBuilder {
                    private var range: TextRange? = null
                    override fun range(range: TextRange) = apply { this.range = range }
                    override fun create() { range?.let { marks += it to message } }
                }
            }
            for (annotator in javaAnnotators) annotator.apply(file, annotator.doAnnotate(annotator.collectInformation(file)), holder)
            editor.mark(marks)
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val javaAnnotators by lazy {
            PluginXml.extensions("com.intellij.externalAnnotator").filter { it.getAttribute("language") == "JAVA" }
                .map { PluginXml.newInstance(it.getAttribute("implementationClass")) as ExternalAnnotator<Any, Any> }
        }

        @JvmStatic fun getInstance(project: Project) = DaemonCodeAnalyzer(project)
    }
}
