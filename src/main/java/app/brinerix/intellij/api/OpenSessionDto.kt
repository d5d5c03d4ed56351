/*
 * Describes an open session tied to a course, lesson and assignments.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Only examKey has a default, so decoding fails when any other field is missing.
 */
@Serializable
data class OpenSessionDto(
    val sessionId: String,
    val kind: String,
    val courseId: String,
    val lessonId: String,
    val examKey: String? = null,
    val assignmentIds: List<String>,
    val startedAt: String,
    val deadline: String,
)
