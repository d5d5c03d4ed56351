/*
 * Holds one daily assignment as a kotlinx-serializable record, with assignmentId the only field
 * that has no default.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to these defaults, so only assignmentId must be present.
 */
@Serializable
data class DailyItemDto(
    val assignmentId: String,
    val taskKey: String = "",
    val lessonId: String = "",
    val lessonTitle: String? = null,
    val title: String = "",
    val level: Int = 0,
    val points: Int = 0,
    val state: DailyState = DailyState.UNKNOWN,
    val lastPracticedAt: String? = null
)
