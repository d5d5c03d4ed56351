/*
 * Deserialized check payload; expiresAt and perf may be omitted and then become null, while all
 * other fields are required.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckDto(
    val checkId: String,
    val hiddenTests: String,
    val key: String,
    val iv: String,
    val expiresAt: String? = null,
    val perf: PerfSpecDto? = null,
    val hiddenTestNames: List<String>,
)
