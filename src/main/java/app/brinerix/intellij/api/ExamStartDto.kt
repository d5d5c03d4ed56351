/*
 * Serializable record of a started exam session.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Deadline and start time stay unparsed strings.
 */
@Serializable
data class ExamStartDto(
    val sessionId: String,
    val deadline: String,
    val assignmentIds: List<String>,
    val startedAt: String? = null,
)
