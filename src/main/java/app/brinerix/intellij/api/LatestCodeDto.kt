/*
 * Serializable record of the latest code, where the submission id and files fall back to null and
 * empty when missing.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class LatestCodeDto(val source: String, val submissionId: String? = null, val at: String, val files: List<CodeFileDto> = emptyList())
