/*
 * Names a test with its reference and calibration milliseconds and the maximum allowed ratio.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class PerfSpecDto(
    val test: String,
    val referenceMillis: Double,
    val calibrationMillis: Double,
    val maxRatio: Double,
)
