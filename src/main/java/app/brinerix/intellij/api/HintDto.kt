/*
 * Serializable hint pairing an index with its display text.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class HintDto(
    val index: Int,
    val text: String,
)
