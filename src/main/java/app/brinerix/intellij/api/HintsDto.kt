/*
 * Serializable hint list with reveal status; defaults let omitted fields decode as empty, null,
 * zero or false.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class HintsDto(
    val hints: List<HintDto> = emptyList(),
    val nextUnlockAfterFailures: Int? = null,
    val total: Int = 0,
    val canReveal: Boolean = false,
)
