/*
 * Serializable result of one check, holding the test, performance and style outcomes for a task
 * version and snapshot, plus an optional session and snapshot-only marker.
 */
package app.brinerix.intellij.check

import kotlinx.serialization.Serializable

@Serializable
data class CheckResult(
    val checkId: String,
    val taskVersion: String,
    val snapshotAt: String,
    val tests: List<TestOutcome>,
    val perf: PerfOutcome?,
    val style: StyleOutcome,
    val sessionId: String? = null,
    val snapshotOnly: Boolean? = null,
) {
    /**
     * A null snapshotOnly counts as false, so only an explicit true marks the result
     * snapshot-only.
     */
    val isSnapshotOnly: Boolean get() = snapshotOnly == true
}
