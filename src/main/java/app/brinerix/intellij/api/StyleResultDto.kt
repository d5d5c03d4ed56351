/*
 * Serializable record of a style tool's name, parse flag and findings.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class StyleResultDto(
    val tool: String,
    val parsed: Boolean,
    val findings: List<StyleFindingDto>,
)
