/*
 * Serializable reason codes, encoded and decoded by their constant names.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
enum class DailyReason {
    NONE,
    DEADLINE_SOON,
    LONG_TASK,
    NOTHING_DUE,
    DISABLED,
    NOT_STUDY_DAY,
    UNKNOWN
}
