/*
 * Module files come straight from the bundle through name-mapping callbacks, where returning null
 * skips an entry. The store copies are rebuilt from an in-memory map of all entries. The saved
 * meta fixes where any reinstall writes, and it is rewritten once all files are placed.
 */
package app.brinerix.intellij.project

import app.brinerix.intellij.lang.LanguageAdapter
import app.brinerix.intellij.util.Zips
import java.nio.file.Files
import java.time.Instant

/**
 * Installs a downloaded task bundle (a zip of starter/, tests/visible/, description.md, and
 * task.json): the starter and the visible tests are unpacked into the task's module; the manifest,
 * description, visible tests and a starter snapshot are kept in the task's store; the task's meta is
 * written and the module is registered with the language adapter on each install.
 */
class TaskDownloader(private val layout: CourseLayout, private val adapter: LanguageAdapter) {

    /**
     * lessonOrder only matters on a first install; it is ignored once meta for taskKey exists.
     */
    fun install(bundle: ByteArray, assignmentId: String, taskKey: String, lessonOrder: Int): TaskMeta {
        val entries = Zips.readEntries(bundle) // relative paths -> bytes

        // Where the starter goes: the existing module path for an update, a fresh one for a first install.
        val existing = layout.readMeta(taskKey)
        // Reusing the recorded path makes a reinstall overwrite the same module, e.g. a task first
        // put under lesson 2 stays there even when lessonOrder is now 3.
        val modulePath = existing?.modulePath ?: layout.moduleRelPath(lessonOrder, taskKey)
        val moduleDir = layout.root.resolve(modulePath)
        Files.createDirectories(moduleDir)

        // Starter -> the task module: the top-level pom.xml and the contents of starter/.
        Zips.unzip(bundle, moduleDir, false) { name ->
            when {
                // Only a root-level pom.xml is taken; a pom.xml under starter/ is handled by the
                // next branch instead.
                name == "pom.xml" -> name
                name.startsWith("starter/") -> name.substring("starter/".length)
                else -> null
            }
        }
        // Visible tests -> the task module, with the tests/visible/ prefix dropped.
        Zips.unzip(bundle, moduleDir, true) { name ->
            if (name.startsWith("tests/visible/")) name.substring("tests/visible/".length) else null
        }

        val store = layout.taskStore(taskKey)
        Files.createDirectories(store)
        // An absent entry leaves any earlier copy of that file in place.
        entries["task.json"]?.let { Files.write(layout.manifestFile(taskKey), it) }
        entries["description.md"]?.let { Files.write(layout.descriptionFile(taskKey), it) }

        // A repackaged visible-tests zip (paths under tests/visible/ -> at root).
        val visible = entries.filterKeys { it.startsWith("tests/visible/") }
            .mapKeys { it.key.removePrefix("tests/visible/") }
        // With no visible tests this still writes a zip, built from an empty map.
        Files.write(layout.visibleTestsCopy(taskKey), Zips.zipEntries(visible))

        // A snapshot of the starter (paths under starter/ -> at root).
        val starter = entries.filterKeys { it.startsWith("starter/") }
            .mapKeys { it.key.removePrefix("starter/") }
        Files.write(layout.starterCopy(taskKey), Zips.zipEntries(starter))

        // downloadedAt uses Instant's ISO-8601 text, the form TaskUpdates.isOutdated parses back.
        val meta = TaskMeta(
            assignmentId = assignmentId, taskKey = taskKey, modulePath = modulePath,
            downloadedAt = Instant.now().toString(),
        )
        layout.writeMeta(taskKey, meta)
        adapter.registerModule(layout.root, modulePath)
        return meta
    }
}
