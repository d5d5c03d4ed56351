/*
 * Serializable pair of a file's path and its full text content.
 */
package app.brinerix.intellij.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotFileDto(val path: String, val content: String)
