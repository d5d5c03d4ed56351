/*
 * Shows the stored style findings for a file as editor warnings. collectInformation gathers the
 * document and its findings, returning null to skip the file when no course project is active or
 * nothing is stored. doAnnotate passes that result through, and apply turns each finding into one
 * annotation on its line.
 */
package app.brinerix.intellij.java

import app.brinerix.intellij.check.StyleFinding
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.StyleFindingsStore

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * Paints the stored style findings as warnings in the open editor.
 * Stateless — reads [StyleFindingsStore] on every pass.
 */
class StyleFindingsAnnotator : ExternalAnnotator<StyleFindingsAnnotator.Info, StyleFindingsAnnotator.Info>() {

    class Info(val document: Document, val findings: List<StyleFinding>)

    override fun collectInformation(file: PsiFile): Info? {
        val project = file.project
        val session = CourseSession.get(project)
        if (!session.isActiveCourseProject()) return null
        val vFile = file.virtualFile ?: return null
        val findings = StyleFindingsStore.get(project).forFile(vFile.path)
        if (findings.isEmpty()) return null
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return null
        return Info(document, findings)
    }

    override fun doAnnotate(collectedInfo: Info?): Info? = collectedInfo

    override fun apply(file: PsiFile, info: Info?, holder: AnnotationHolder) {
        info ?: return
        val doc = info.document
        for (f in info.findings) {
            val idx = (f.line - 1).coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0))
            // An empty document ends the whole pass, not only this finding.
            if (doc.lineCount == 0) return
            val start = doc.getLineStartOffset(idx)
            val end = doc.getLineEndOffset(idx)
            // Skip the indentation so the marker lands on the code itself.
            val text = doc.charsSequence.subSequence(start, end)
            val firstNonWs = text.indexOfFirst { !it.isWhitespace() }
            // A blank line has no non-whitespace character, so the marker starts at the line
            // start.
            val s = start + (if (firstNonWs < 0) 0 else firstNonWs)
            val e = end.coerceAtLeast(s)
            holder.newAnnotation(
                if (f.severity == "error") HighlightSeverity.WARNING else HighlightSeverity.WEAK_WARNING,
                "Brinerix · ${f.rule}: ${f.message}",
            ).range(TextRange(s, e)).create()
        }
    }
}
