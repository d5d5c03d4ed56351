/*
 * Compares a task's update time with its recorded download time, both as ISO-8601 instants.
 */
package app.brinerix.intellij.project

import java.time.Instant

/** Pure logic deciding whether a downloaded task has changed since it was pulled. */
object TaskUpdates {
    /**
     * True when [updatedAt] is strictly newer than [downloadedAt] (stamped when this code was
     * downloaded) — i.e. there's an update to pull.
     *
     * Any side that's absent or fails to parse -> **false**: we only report an update when both
     * timestamps parse and [updatedAt] is later than the downloaded one.
     */
    fun isOutdated(updatedAt: String?, downloadedAt: String?): Boolean {
        // Missing or unparsable text returns false early, so bad data never flags an update.
        val updated = updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        val downloaded = downloadedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        // Strictly later only: identical instants give false, while one second later gives true.
        return updated.isAfter(downloaded)
    }
}
