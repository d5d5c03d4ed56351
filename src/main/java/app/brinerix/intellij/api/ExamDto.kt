/*
 * Holds one exam's data as decoded by kotlinx.serialization, where absent fields fall back to
 * null, zero, false or ExamStatus.UNKNOWN.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/**
 * Only examKey, title, lessonId and timeLimitMinutes lack defaults, so decoding fails when any of
 * them is missing.
 */
@Serializable
data class ExamDto(
    val examKey: String,
    val title: String,
    val lessonId: String,
    val timeLimitMinutes: Int,
    val availableFrom: String? = null,
    val availableUntil: String? = null,
    val status: ExamStatus = ExamStatus.UNKNOWN,
    val attemptsLeft: Int = 0,
    val sessionId: String? = null,
    val startedAt: String? = null,
    val deadline: String? = null,
    val available: Boolean = false,
    val window: ExamWindow? = null,
    val canStart: Boolean = false,
    val startable: Boolean? = null,
    val result: ExamResultDto? = null,
)
