/*
 * Serializable set of exam lifecycle states.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
enum class ExamStatus {
    /**
     * Each constant serializes as its name.
     */
    NOT_STARTED, IN_PROGRESS, SUBMITTED, GRADED, NOT_SUBMITTED, UNKNOWN,
}
