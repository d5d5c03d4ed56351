/*
 * Serializable record of one style finding; all five fields are required when decoding.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class StyleFindingDto(
    val file: String,
    val line: Int,
    val rule: String,
    val message: String,
    val severity: String,
)
