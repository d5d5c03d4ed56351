/*
 * Serializable score summary of an exam attempt.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class ExamResultDto(
    val points: Int,
    val maxPoints: Int,
    val passThreshold: Int,
    val passed: Boolean? = null,
)
