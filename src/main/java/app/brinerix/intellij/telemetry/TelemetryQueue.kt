/*
 * Keeps telemetry bodies in a durable on-disk outbox. enqueue splits a body into size-bounded
 * chunks, writes each chunk as its own JSON file and then prunes the oldest files beyond the cap.
 * File names begin with a zero-padded timestamp, so sorting them by name in files gives capture
 * order. pending reads those files and filters them for one account, and remove deletes a file
 * once the caller has handled it. All three public methods synchronize on the queue instance.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.util.brinerixJson
import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Durable outbox: each batch is written to its own file, and once more than [maxBatches] files
 * exist the oldest ones are dropped.
 */
class TelemetryQueue(private val dir: Path, private val maxBatches: Int = MAX_BATCHES) {

    /**
     * Each batch stores its account fields with the body so pending can pick out one account's
     * files; files for other accounts stay on disk and still count toward the cap.
     */
    @Serializable
    data class Batch(
        val userId: String, // account the batch was captured for
        val tenant: String,
        val body: TelemetryBody,
    )

    @Synchronized
    fun enqueue(userId: String, tenant: String, body: TelemetryBody) {
        if (body.isEmpty) return
        Files.createDirectories(dir)
        for (chunk in chunks(body)) {
            // Timestamp plus a counter and a random id keeps file names ordered by creation time and unique.
            val name = "%015d-%09d-%s.json".format(
                    System.currentTimeMillis(), sequence.incrementAndGet() % 1_000_000_000, UUID.randomUUID())
            // Writing to a .tmp name and then moving it atomically means the *.json listing never
            // sees a half-written batch.
            val tmp = dir.resolve("$name.tmp")
            Files.writeString(tmp, brinerixJson.encodeToString(Batch.serializer(), Batch(userId, tenant, chunk)))
            Files.move(tmp, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE)
        }
        // Keep only the newest maxBatches files.
        files().dropLast(maxBatches).forEach(Files::deleteIfExists)
    }

    /**
     * Pending batches for one account, oldest first. Corrupt files are discarded while scanning.
     */
    @Synchronized
    fun pending(userId: String, tenant: String): List<Pair<Path, Batch>> =
        files().mapNotNull { file ->
            runCatching { file to brinerixJson.decodeFromString(Batch.serializer(), Files.readString(file)) }.getOrNull()
                ?: run { Files.deleteIfExists(file); null }
        }.filter { (_, batch) -> batch.userId == userId && batch.tenant == tenant }

    @Synchronized
    fun remove(file: Path) {
        Files.deleteIfExists(file)
    }

    private fun files(): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()
        return dir.listDirectoryEntries("*.json").sortedBy { it.name }
    }

    companion object {
        // Maximum number of events in one batch.
        const val MAX_EVENTS = 5_000
        // Maximum number of snapshots in one batch.
        const val MAX_SNAPSHOTS = 200
        // Maximum total characters of snapshot file contents and paths in one batch.
        const val MAX_SNAPSHOT_CHARS_PER_BATCH = 5_000_000
        // Maximum number of batch files kept on disk.
        const val MAX_BATCHES = 2_000
        // Kept 0..999999999 so the file ordering key stays a fixed 24 digits.
        private val sequence = AtomicLong()

        /**
         * Events come first, in runs of MAX_EVENTS; snapshots are then packed until the count
         * limit or the character limit would be passed. For example, 12,000 events give chunks of
         * 5,000, 5,000 and 2,000.
         */
        fun chunks(body: TelemetryBody): List<TelemetryBody> {
            val result = mutableListOf<TelemetryBody>()
            body.events.chunked(MAX_EVENTS).forEach { result += TelemetryBody(events = it) }
            var current = mutableListOf<SnapshotDto>(); var chars = 0L
            for (snapshot in body.snapshots) {
                val size = snapshot.files.sumOf { it.content.length + it.path.length }.toLong()
                // The non-empty check lets one snapshot larger than the character limit form a
                // batch of its own. For example, two snapshots of 3,000,000 characters each become
                // two batches, because 6,000,000 is over the limit.
                if (current.isNotEmpty() && (current.size >= MAX_SNAPSHOTS || chars + size > MAX_SNAPSHOT_CHARS_PER_BATCH)) {
                    result += TelemetryBody(snapshots = current); current = mutableListOf(); chars = 0
                }
                current += snapshot; chars += size
            }
            if (current.isNotEmpty()) result += TelemetryBody(snapshots = current)
            return result
        }
    }
}
