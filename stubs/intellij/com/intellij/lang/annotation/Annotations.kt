/* Stand-in for the IntelliJ Platform: the external annotator API (the editor area runs annotators and collects their annotations). */
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    open fun collectInformation(file: PsiFile): InitialInfoType? = null
    open fun doAnnotate(collectedInfo: InitialInfoType?): AnnotationResultType? = null
    open fun apply(file: PsiFile, annotationResult: AnnotationResultType?, holder: AnnotationHolder) {}
}

interface AnnotationHolder {
    fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder
}

interface AnnotationBuilder {
    fun range(range: TextRange): AnnotationBuilder
    fun create()
}

/**
 * The platform's HighlightSeverity also carries a numeric value that orders severities, while this
 * stub keeps only the name.
 */
class HighlightSeverity private constructor(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING")
        @JvmField val WARNING = HighlightSeverity("WARNING")
    }
}
