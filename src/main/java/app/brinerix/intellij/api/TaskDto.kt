package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Serialized task entry.
 *
 * Fields from `dueAt` onward are optional on the wire and take the
 * defaults below when absent.
 */
@Serializable
data class TaskDto(
    val assignmentId: String,
    val taskKey: String,
    val lessonId: String,
    val order: Int,
    val title: String,
    val level: Int,
    val points: Int,
    val dueAt: String? = null,
    val status: TaskStatus = TaskStatus.UNKNOWN,
    val attempts: Int = 0,
    val pool: String? = null,
    val examKey: String? = null,
    val updatedAt: String? = null,
    val changeNote: String? = null,
)
