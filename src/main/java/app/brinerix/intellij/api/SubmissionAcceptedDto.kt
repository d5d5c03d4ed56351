package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

// --- Submission result ---

@Serializable
data class SubmissionAcceptedDto(
    val submissionId: String,
    val verdict: Verdict,
    val score: Int,
    val points: Double? = null,
)
