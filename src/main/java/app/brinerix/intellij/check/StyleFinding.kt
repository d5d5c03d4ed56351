package app.brinerix.intellij.check

import kotlinx.serialization.Serializable

// A single advisory code-style finding.
@Serializable
data class StyleFinding(
    val file: String,
    val line: Int,
    val rule: String,
    val message: String,
    val severity: String,
)
