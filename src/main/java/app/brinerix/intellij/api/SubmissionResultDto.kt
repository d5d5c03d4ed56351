/*
 * Holds a submission's test, perf and style results; missing fields decode as empty or null.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class SubmissionResultDto(
    val tests: List<ResultTestDto> = emptyList(),
    val perf: PerfResultDto? = null,
    val style: StyleResultDto? = null,
)
