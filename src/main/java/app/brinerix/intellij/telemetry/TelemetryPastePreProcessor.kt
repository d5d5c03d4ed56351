/*
 * The platform's paste hook: hands text pasted into a file of the project to
 * TelemetryService.pasted, which keeps only course task files, and pastes the text unchanged.
 */
package app.brinerix.intellij.telemetry

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.codeInsight.editorActions.RawText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class TelemetryPastePreProcessor : CopyPastePreProcessor {
    /** Copying is left alone. */
    override fun preprocessOnCopy(file: PsiFile, startOffsets: IntArray, endOffsets: IntArray, text: String): String? = null

    override fun preprocessOnPaste(project: Project, file: PsiFile, editor: Editor, text: String, rawText: RawText?): String {
        file.virtualFile?.let { TelemetryService.get(project).pasted(it, text) }
        return text
    }
}
