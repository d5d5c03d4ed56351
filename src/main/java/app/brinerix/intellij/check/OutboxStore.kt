/*
 * Keeps each queued check in its own directory under dir, named by the item id, holding the
 * snapshot zip and the JSON-encoded Item. enqueue writes the zip and then hands off to update,
 * which writes the metadata. items rebuilds the queue by scanning those directories, and isQueued
 * and enqueue's de-duplication both depend on that scan. Every mutating or reading method locks
 * the store instance, so calls on one instance never interleave.
 */
package app.brinerix.intellij.check

import app.brinerix.intellij.util.Zips
import app.brinerix.intellij.util.brinerixJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlinx.serialization.Serializable

/**
 * Crash-safe outbox of check snapshots — one directory per queued check holding the frozen
 * files.zip and a meta.json sidecar with everything needed to replay it after an IDE restart.
 *
 * meta.json is written to a tmp file and atomically renamed, so a crash mid-write never leaves
 * a torn file behind.
 */
class OutboxStore(private val dir: Path) {

    /** A queued check's metadata — opaque strings, so the item survives an IDE restart.
     *  `resultJson` holds the stored result once one is known; before that it's null. */
    @Serializable
    data class Item(
        val id: String,
        val userId: String,
        val tenant: String,
        val assignmentId: String,
        val taskKey: String,
        val projectDir: String,
        val modulePath: String,
        val snapshotAt: String,
        val resultJson: String? = null,
        /** ISO-8601 timestamp when the server's check slot expires, or null if not known yet. */
        val checkExpiresAt: String? = null,
        /** Submission ids the server already knew about at queue time. Null = no baseline available. */
        val knownSubmissionIds: List<String>? = null,
        /** True while the snapshot's push outcome is unknown, i.e. a fault happened after the
         *  server may have received the check. */
        val uncertain: Boolean = false,
        /** Minimum re-dispatch time (ISO-8601) for this item. Null = unthrottled (the normal case). */
        val notBefore: String? = null,
        /** Consecutive transient submit failures for this item. */
        val transientFailures: Int = 0,
        /** The timed (quiz or exam) session bound to this check, or null if none was open. */
        val sessionId: String? = null,
    )

    @Synchronized
    fun enqueue(item: Item, snapshot: ByteArray) {
        // Collapse to one in-flight check per (user, task): drop stale items for the same task.
        items().filter { it.assignmentId == item.assignmentId && it.userId == item.userId && it.id != item.id }
            .forEach { remove(it.id) }
        /**
         * An item with the same id is not removed by the filter, so enqueuing it again overwrites
         * its files.zip in place.
         */
        val d = dir.resolve(item.id)
        Files.createDirectories(d)
        /**
         * The zip is written before meta.json exists, so if a crash happens between the two steps,
         * items skips the half-built directory.
         */
        Files.write(d.resolve(FILES_ZIP), snapshot)
        update(item)
    }

    @Synchronized
    fun update(item: Item) {
        val d = dir.resolve(item.id)
        // This lets a concurrent remove win: an update that arrives after removal is silently
        // dropped.
        if (!Files.isDirectory(d)) return   // already removed — don't resurrect the directory
        // The tmp file sits in the same directory as meta.json, so the move is a rename within one
        // filesystem, which ATOMIC_MOVE requires.
        val tmp = d.resolve("$META.tmp")
        Files.writeString(tmp, brinerixJson.encodeToString(Item.serializer(), item))
        val meta = d.resolve(META)
        Files.move(tmp, meta, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun items(): List<Item> {
        if (!Files.isDirectory(dir)) return emptyList()
        // A directory whose meta.json is missing or fails to decode is dropped through getOrNull
        // rather than failing the scan. Sorting compares snapshotAt as strings, so the order is
        // chronological only while every timestamp uses the same fixed format.
        return dir.listDirectoryEntries().filter { Files.isDirectory(it) }
            .mapNotNull { d -> runCatching { brinerixJson.decodeFromString(Item.serializer(), Files.readString(d.resolve(META))) }.getOrNull() }
            .sortedBy { it.snapshotAt }
    }

    @Synchronized
    fun snapshot(id: String): ByteArray? = dir.resolve(id).resolve(FILES_ZIP).takeIf { Files.isRegularFile(it) }?.let(Files::readAllBytes)

    /** Whether this user already has a check in flight for [assignmentId]; the outbox survives
     *  an IDE restart. */
    fun isQueued(userId: String, assignmentId: String): Boolean =
        items().any { it.userId == userId && it.assignmentId == assignmentId }

    @Synchronized
    fun remove(id: String) {
        // Deletes the zip and meta.json together with their directory.
        Zips.deleteRecursively(dir.resolve(id))
    }

    private companion object {
        const val FILES_ZIP = "files.zip"
        const val META = "meta.json"
    }
}
