package app.brinerix.intellij.check

import kotlinx.serialization.Serializable

/**
 * Three-measurement ratio outcome.
 *
 * - [studentMillis]: wall-clock time on student code.
 * - [studentCalibrationMillis]: wall-clock time on the calibration
 *   subroutine.
 * - [ratio]: student time relative to calibration time.
 *
 * Persisted as a value type by kotlinx.serialization.
 */
@Serializable
data class PerfOutcome(
    val studentMillis: Double,
    val studentCalibrationMillis: Double,
    val ratio: Double,
)
