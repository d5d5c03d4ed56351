/*
 * Serializable record of one telemetry event: its kind, the assignment it belongs to, when it
 * happened and its kind's details.
 */
package app.brinerix.intellij.telemetry

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TelemetryEventDto(val type: TelemetryType, val assignmentId: String, val at: String, val data: JsonObject? = null)
