package app.brinerix.intellij.project

import kotlinx.serialization.Serializable

/** Per-task record kept by the course layout. */
@Serializable
data class TaskMeta(
    val assignmentId: String,
    val taskKey: String,
    /** Relative path of this task's module within the course. */
    val modulePath: String,
    /** ISO-8601 instant of the last download. */
    val downloadedAt: String,
)
