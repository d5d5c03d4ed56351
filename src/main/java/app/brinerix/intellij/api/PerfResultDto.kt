/*
 * Serializable timing result: student and calibration milliseconds, with optional ratio, limit and
 * pass flag.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class PerfResultDto(
    val studentMillis: Double,
    val studentCalibrationMillis: Double,
    val ratio: Double? = null,
    val maxRatio: Double? = null,
    val ok: Boolean? = null,
)
