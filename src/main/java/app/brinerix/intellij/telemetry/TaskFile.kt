/*
 * A workspace file tied to its task module and assignment.
 */
package app.brinerix.intellij.telemetry

import java.time.Instant

data class TaskFile(
    val assignmentId: String,
    val modulePath: String,
    /** Path relative to the workspace root, forward-slashed. */
    val path: String,
    val downloadedAt: Instant? = null,
) {
    /**
     * True only under the module's src/main tree, so src/test files are not source.
     */
    val isSource: Boolean get() = path.startsWith("$modulePath/src/main/")
}
