/*
 * Buffers telemetry events in memory until TelemetryService drains them, and keeps the modules whose
 * code snapshot was requested until the next tick takes them. It is called from the EDT, the VFS,
 * pooled threads and the timer, so the buffers are only touched under the collector's lock. Nothing
 * is recorded while isTelemetryProject() is false or for a file that is no task's (a null TaskFile).
 */
package app.brinerix.intellij.telemetry

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant

/** One method per [TelemetryType]; file events carry the file's path, whether it is source and its download time. */
class TelemetryCollector(private val isTelemetryProject: () -> Boolean) {

    private val events = mutableListOf<TelemetryEventDto>()
    /** A set, so a module requested twice before a tick is snapshotted once. */
    private val snapshots = LinkedHashSet<Pair<String, String>>()

    /** Assignment of the last recorded event; null until one is recorded. */
    @Volatile var lastAssignmentId: String? = null
        private set

    /** Typing: inserted and removed character counts. */
    fun edit(file: TaskFile?, inserted: Int, removed: Int) =
        fileEvent(file, TelemetryType.EDIT, "inserted" to JsonPrimitive(inserted), "removed" to JsonPrimitive(removed))

    /** A file saved from the IDE or changed on disk by something else. */
    fun fileChanged(file: TaskFile?, fromSave: Boolean, fromRefresh: Boolean) =
        fileEvent(file, TelemetryType.EXTERNAL_CHANGE, "fromSave" to JsonPrimitive(fromSave), "fromRefresh" to JsonPrimitive(fromRefresh))

    fun completion(file: TaskFile?, length: Int, source: String) =
        fileEvent(file, TelemetryType.COMPLETION_ACCEPTED, "length" to JsonPrimitive(length), "source" to JsonPrimitive(source))

    fun paste(file: TaskFile?, length: Int, lines: Int) =
        fileEvent(file, TelemetryType.PASTE, "length" to JsonPrimitive(length), "lines" to JsonPrimitive(lines))

    /** Without an assignment there is nothing to attribute the focus change to, so it is dropped. */
    fun focus(assignmentId: String?, focused: Boolean) {
        record(assignmentId ?: return, if (focused) TelemetryType.FOCUS_IN else TelemetryType.FOCUS_OUT, null)
    }

    /** A run that did not compile is reported as COMPILE_ERROR, with the same counts. */
    fun runLocal(assignmentId: String, passed: Int, total: Int, compiled: Boolean) = record(
        assignmentId, if (compiled) TelemetryType.RUN_LOCAL else TelemetryType.COMPILE_ERROR,
        JsonObject(mapOf("passed" to JsonPrimitive(passed), "total" to JsonPrimitive(total))),
    )

    fun aiPlugins(assignmentId: String, plugins: List<String>, fullLineInstalled: Boolean?) = record(
        assignmentId, TelemetryType.AI_PLUGINS,
        JsonObject(mapOf("plugins" to JsonArray(plugins.map(::JsonPrimitive)), "fullLineInstalled" to JsonPrimitive(fullLineInstalled))),
    )

    fun requestSnapshot(assignmentId: String, modulePath: String) {
        if (!isTelemetryProject()) return
        synchronized(this) { snapshots += assignmentId to modulePath }
    }

    /** Each requested (assignmentId, modulePath) once, in request order. */
    @Synchronized
    fun snapshotsDue(): List<Pair<String, String>> = snapshots.toList().also { snapshots.clear() }

    /**
     * Returns and clears the buffered events. While this is not the telemetry project they stay
     * buffered; [force] takes them anyway, for the final drain when the project already counts as
     * disposed.
     */
    fun drain(force: Boolean = false): List<TelemetryEventDto> {
        if (!force && !isTelemetryProject()) return emptyList()
        synchronized(this) { return events.toList().also { events.clear() } }
    }

    private fun fileEvent(file: TaskFile?, type: TelemetryType, vararg data: Pair<String, JsonPrimitive>) {
        file ?: return
        val about = listOfNotNull(
            "path" to JsonPrimitive(file.path),
            "isSource" to JsonPrimitive(file.isSource),
            file.downloadedAt?.let { "downloadedAt" to JsonPrimitive(it.toString()) },
        )
        record(file.assignmentId, type, JsonObject((about + data).toMap()))
    }

    private fun record(assignmentId: String, type: TelemetryType, data: JsonObject?) {
        // Asked outside the lock, since the answer reads other services.
        if (!isTelemetryProject()) return
        synchronized(this) {
            events += TelemetryEventDto(type, assignmentId, Instant.now().toString(), data)
            lastAssignmentId = assignmentId
        }
    }
}
