/*
 * Carries one submission attempt decoded by kotlinx.serialization, with verdict and score
 * required.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON omit points, teacherComment or result and still decode.
 */
@Serializable
data class SubmissionDto(
    val submissionId: String,
    val attempt: Int,
    val submittedAt: String,
    val verdict: Verdict,
    val score: Int,
    val points: Double? = null,
    val teacherComment: String? = null,
    val result: SubmissionResultDto? = null,
)
