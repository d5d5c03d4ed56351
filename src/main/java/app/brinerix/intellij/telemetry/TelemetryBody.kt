/*
 * Serializable batch of telemetry events and snapshots, where omitted lists default to empty and
 * the clock offset defaults to zero.
 */
package app.brinerix.intellij.telemetry

import kotlinx.serialization.Serializable

/**
 * Batch of telemetry events and snapshots.
 *
 *  - `clockOffsetMillis` is optional; default 0.
 */
@Serializable
data class TelemetryBody(
    val events: List<TelemetryEventDto> = emptyList(),
    val snapshots: List<SnapshotDto> = emptyList(),
    val clockOffsetMillis: Long = 0,
) {
    /**
     * True only when both lists are empty; a nonzero clockOffsetMillis alone does not make the
     * batch non-empty.
     */
    val isEmpty: Boolean get() = events.isEmpty() && snapshots.isEmpty()
}
