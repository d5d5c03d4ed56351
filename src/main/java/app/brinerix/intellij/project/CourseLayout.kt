/*
 * Maps a course root to fixed paths. Lesson modules sit directly under the root, and each task's
 * stored data sits in .brinerix/tasks/<taskKey>. The manifest and meta JSON files are read and
 * written with brinerixJson. Reads return null instead of throwing. isDownloaded links meta to the
 * module tree by checking that the recorded modulePath still exists as a directory under root.
 */
package app.brinerix.intellij.project

import app.brinerix.intellij.api.TaskManifest
import app.brinerix.intellij.util.brinerixJson

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

// Единая договорённость о раскладке. Модули и store — детерминированные пути;
// persistence студента лежит в .brinerix/.
class CourseLayout(val root: Path) {

    /**
     * Order is zero-padded to at least two digits, so order 3 and key "sum" give "lesson-03/sum",
     * while 123 gives "lesson-123/sum".
     */
    fun moduleRelPath(lessonOrder: Int, taskKey: String): String = "lesson-%02d/%s".format(lessonOrder, taskKey)

    fun taskStore(taskKey: String): Path = root.resolve(".brinerix").resolve("tasks").resolve(taskKey)
    fun visibleTestsCopy(taskKey: String): Path = taskStore(taskKey).resolve("tests-visible.zip")
    fun starterCopy(taskKey: String): Path = taskStore(taskKey).resolve("starter.zip")
    fun archiveDir(): Path = root.resolve(".brinerix").resolve("archive")

    fun manifestFile(taskKey: String): Path = taskStore(taskKey).resolve("task.json")
    fun descriptionFile(taskKey: String): Path = taskStore(taskKey).resolve("description.md")
    fun metaFile(taskKey: String): Path = taskStore(taskKey).resolve("meta.json")

    // Null, если файла нет или payload не разобран (битый JSON, несовместимая схема) — это трактуется
    // как «данные недоступны», а не прерывает UI.
    fun readManifest(taskKey: String): TaskManifest? =
        readJson(manifestFile(taskKey)) { brinerixJson.decodeFromString(TaskManifest.serializer(), it) }
    fun readMeta(taskKey: String): TaskMeta? =
        readJson(metaFile(taskKey)) { brinerixJson.decodeFromString(TaskMeta.serializer(), it) }
    fun writeMeta(taskKey: String, meta: TaskMeta) {
        // Creates .brinerix/tasks/<taskKey> on the first write, and writeString then replaces any
        // existing meta.json.
        Files.createDirectories(metaFile(taskKey).parent)
        Files.writeString(metaFile(taskKey), brinerixJson.encodeToString(TaskMeta.serializer(), meta))
    }
    fun description(taskKey: String): String? = descriptionFile(taskKey).takeIf { it.isRegularFile() }?.readText()

    /**
     * Returns true only if meta is readable and the module directory it records exists. A missing
     * or corrupt meta.json or a deleted module gives false.
     */
    fun isDownloaded(taskKey: String): Boolean {
        val meta = readMeta(taskKey) ?: return false
        return root.resolve(meta.modulePath).isDirectory()
    }

    /**
     * Any exception from reading or decoding, including I/O errors, becomes null.
     */
    private fun <T> readJson(file: Path, decode: (String) -> T): T? =
        if (!file.isRegularFile()) null else try { decode(file.readText()) } catch (e: Exception) { null }
}
