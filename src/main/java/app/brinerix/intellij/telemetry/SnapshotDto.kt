/*
 * Serializable record of an assignment's file contents captured at a moment.
 */
package app.brinerix.intellij.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotDto(val assignmentId: String, val at: String, val files: List<SnapshotFileDto>)
