/*
 * Describes a style scan result, where parsed separates a failed report parse from a clean run
 * with no findings.
 */
package app.brinerix.intellij.check

import kotlinx.serialization.Serializable

/** Outcome of the local style scan. */
@Serializable
data class StyleOutcome(
    /** e.g. `checkstyle+pmd`. */
    val tool: String,
    /** `false` means parsing the tool's report failed. A clean project is `parsed = true` with empty [findings]. */
    val parsed: Boolean,
    val findings: List<StyleFinding>,
) {
    companion object {
        const val TOOL = "checkstyle+pmd"

        /**
         * Used when the report cannot be read; never means zero findings.
         */
        fun notParsed(): StyleOutcome = StyleOutcome(TOOL, parsed = false, findings = emptyList())
    }
}
