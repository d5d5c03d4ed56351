/*
 * Holds style findings per project, keyed by normalized absolute file path. set clears all keys
 * under a module directory, stores the new findings grouped by file and queues a highlighting
 * restart. forFile normalizes its argument the same way, so its lookups match those keys.
 *
 * Restarts code highlighting by reflection, so the same code runs whether or not the platform's
 * restart takes a reason.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.check.StyleFinding

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class StyleFindingsStore(private val project: Project) {

    /**
     * set writes this map and forFile reads it, possibly from different threads, which is why it
     * is a concurrent map.
     */
    private val byFile: ConcurrentHashMap<String, List<StyleFinding>> = ConcurrentHashMap()

    companion object {
        fun get(project: Project): StyleFindingsStore =
            project.service<StyleFindingsStore>()
    }

    /**
     * Replaces every finding under [moduleDir], grouping them by absolute file path.
     * Triggers whole-project daemon restart so editor highlighters refresh.
     */
    fun set(moduleDir: Path, findings: List<StyleFinding>) {
        val prefix = moduleDir.toAbsolutePath().normalize().toString()
        // Compare path components so a sibling directory sharing the name prefix is kept.
        byFile.keys.removeIf { Path.of(it).startsWith(Path.of(prefix)) }
        // A relative finding path such as src/A.kt under module /m becomes the key /m/src/A.kt.
        val grouped = findings.groupBy { f ->
            moduleDir.resolve(f.file).toAbsolutePath().normalize().toString()
        }
        for ((absPath, fList) in grouped) {
            byFile[absPath] = fList
        }
        ApplicationManager.getApplication().invokeLater {
            // The project may close before the queued task runs, so a disposed project is skipped.
            if (project.isDisposed) return@invokeLater
            val daemon = DaemonCodeAnalyzer.getInstance(project)
            daemon.restartHighlighting()
        }
    }

    fun forFile(path: String): List<StyleFinding> {
        val key = Path.of(path).toAbsolutePath().normalize().toString()
        // A file with no findings gets an empty list.
        return byFile[key] ?: emptyList()
    }
}

/**
 * Restarts the daemon, passing a reason through the one-argument `restart`
 * when the platform has it, otherwise using the zero-argument form.
 */
internal fun DaemonCodeAnalyzer.restartHighlighting() {
    // getMethod throws when the one-argument form is absent, and runCatching turns that into null.
    val withReason = runCatching {
        javaClass.getMethod("restart", Any::class.java)
    }.getOrNull()
    if (withReason != null) {
        withReason.invoke(this, "Brinerix style findings updated")
        return
    }
    javaClass.getMethod("restart").invoke(this)
}
