/*
 * Maps an absolute changed-file path to its task file by stripping the workspace root, then
 * matching the first module whose path prefixes the remainder.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.project.TaskMeta
import java.time.Instant

object TaskFiles {
    /**
     * Resolves a workspace path to its owning task, or null when unknown (target dirs, other projects, no matching module).
     * `root`: absolute path of the workspace.
     * `path`: absolute path of the changed file.
     * `modules`: known task modules.
     */
    fun resolve(root: String, path: String, modules: List<TaskMeta>): TaskFile? {
        // The trailing slash is normalised so "/ws" and "/ws/" behave alike, while "/ws2/a" is
        // still rejected.
        val prefix = root.trimEnd('/') + "/"
        if (!path.startsWith(prefix)) return null
        val rel = path.removePrefix(prefix)
        // The first match wins, so overlapping module paths depend on list order.
        val module = modules.firstOrNull { rel.startsWith("${it.modulePath}/") } ?: return null
        val inner = rel.removePrefix("${module.modulePath}/")
        if (inner.startsWith("target/")) return null
        // downloadedAt becomes null when the module's timestamp fails to parse, rather than
        // aborting resolution.
        return TaskFile(
            assignmentId = module.assignmentId,
            modulePath = module.modulePath,
            path = rel,
            downloadedAt = runCatching { Instant.parse(module.downloadedAt) }.getOrNull(),
        )
    }
}
