/*
 * Restarts a daily task and restores the user's own code from local archives. restart() works in
 * the background. If the task module is missing, it reinstalls the task from a fresh bundle.
 * Otherwise it saves open documents, zips `src` into the archive directory, sends the current
 * sources to the backend, and overwrites `src/main` with the starter through TaskDownloads.
 * restoreOwn() and hasArchive() locate the newest `<taskKey>-<stamp>.zip` with latestArchive().
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeFileDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.DailyItemDto
import app.brinerix.intellij.api.RestartFileDto
import app.brinerix.intellij.check.UnsavedDocuments
import app.brinerix.intellij.project.CourseLayout
import app.brinerix.intellij.project.TaskDownloader
import app.brinerix.intellij.util.Zips

import com.intellij.openapi.vfs.LocalFileSystem

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Рестарт daily-задач и восстановление своего кода из архива: архивация, чтение `src`,
 * чтение архива/стартера.
 */
internal class DailyRestart(
    private val s: CourseSession, private val downloads: TaskDownloads,
) {

    /** Рестарт daily: текущий `src` архивируется и отправляется на бэкенд, а `src/main`
     *  заменяется файлами стартера. */
    fun restart(item: DailyItemDto) {
        // Without a course layout or language adapter the call returns silently and nothing is
        // shown.
        val layout = s.layout ?: return
        val adapter = s.adapter ?: return
        s.background(BrinerixBundle.message("daily.restart.progress", item.title)) {
            val api = CodeTasksApi.get()
            // Metadata counts only when the module is also on disk; otherwise the task takes the
            // fresh-install branch.
            val existing = layout.readMeta(item.taskKey)?.takeIf { layout.isDownloaded(item.taskKey) }
            if (existing == null) {
                // Модуля задачи нет на диске — рестарт с пустым списком файлов и свежая установка бандла.
                api.restartDaily(item.assignmentId, emptyList())
                // Lesson order falls back to 0 when the tree is not loaded or has no lesson with
                // this id.
                val order = s.tree?.lessons?.firstOrNull { it.lessonId == item.lessonId }?.order ?: 0
                s.rememberDownload(
                    TaskDownloader(layout, adapter).install(
                        api.bundle(item.assignmentId), item.assignmentId, item.taskKey, order,
                    ),
                )
                // A recursive VFS refresh of the whole course root lets the IDE see the installed
                // files before the build is refreshed.
                LocalFileSystem.getInstance().refreshNioFiles(listOf(layout.root), false, true, null)
                adapter.refreshBuild(s.project)
            } else {
                val moduleDir = layout.root.resolve(existing.modulePath)
                // Сохранить несохранённые документы модуля на диск до архивации.
                UnsavedDocuments.save(moduleDir)
                // Saving documents first and archiving before the backend call means the zip holds
                // exactly the code that existed before the restart.
                archive(layout, item.taskKey, moduleDir)
                try {
                    api.restartDaily(item.assignmentId, currentSrc(layout.root, moduleDir.resolve("src")))
                } catch (e: ApiException) {
                    // A 409 status only produces a notification and a refresh, and the restart
                    // stops; every other API error propagates out of the background task.
                    if (e.status == 409) {
                        // Задача уже не в активной порции: рестартить нечем.
                        s.notifyError(BrinerixBundle.message("daily.not.in.portion"))
                        s.refresh()
                        return@background
                    }
                    throw e
                }
                // The bundle lambda is called only when there is no local starter copy, so a
                // download happens only in that case.
                val files = starterFiles(layout, item) { api.bundle(item.assignmentId) }
                // Заменяем `src/main` файлами стартера.
                downloads.replaceSrcMain(
                    item.taskKey, files,
                    BrinerixBundle.message("daily.restart"), BrinerixBundle.message("daily.restarted"),
                )
            }
            // The daily item is selected again in the callback, after the session refresh has
            // finished.
            s.refresh { s.selectDaily(item) }
        }
    }

    /** Восстановить свой код из последнего архива (`<key>-*.zip` в [CourseLayout.archiveDir]). */
    fun restoreOwn(item: DailyItemDto) {
        val layout = s.layout ?: return
        val archive = latestArchive(layout.archiveDir(), item.taskKey) ?: return
        // The whole archive is read into memory, and only `src/main/` entries are kept and decoded
        // as UTF-8.
        val main = Zips.readEntries(Files.readAllBytes(archive))
            .filterKeys { it.startsWith("src/main/") }
            .map { (path, bytes) -> CodeFileDto(path, String(bytes, Charsets.UTF_8)) }
        // Из архива берём только `src/main`.
        downloads.replaceSrcMain(
            item.taskKey, main,
            BrinerixBundle.message("daily.restore.own"), BrinerixBundle.message("daily.restored.own"),
        )
    }

    /** Есть ли архив своего кода для задачи. */
    fun hasArchive(item: DailyItemDto): Boolean {
        val layout = s.layout ?: return false
        return latestArchive(layout.archiveDir(), item.taskKey) != null
    }

    private fun archive(layout: CourseLayout, taskKey: String, moduleDir: Path) {
        val dir = layout.archiveDir()
        Files.createDirectories(dir)
        // The stamp has one-second resolution, and Files.write truncates an existing file, so two
        // restarts of the same task within one second leave a single archive.
        val stamp = LocalDateTime.now().format(STAMP)
        // Entries are prefixed with `src/`, which makes them line up with the `src/main/` filter
        // in restoreOwn.
        Files.write(dir.resolve("$taskKey-$stamp.zip"), Zips.zipDir(moduleDir.resolve("src"), "src/"))
    }

    /** Все обычные файлы `src` не больше [MAX_FILE_BYTES] — по путям относительно корня курса.
     *  Не-UTF-8 и бинарные файлы отбрасываем. */
    private fun currentSrc(root: Path, src: Path): List<RestartFileDto> {
        // A module without `src` sends an empty file list, the same as the fresh-install branch.
        if (!Files.isDirectory(src)) return emptyList()
        // `use` closes the walk stream. Sorting gives a stable file order in the request.
        return Files.walk(src).use { stream ->
            stream.filter { Files.isRegularFile(it) && Files.size(it) <= MAX_FILE_BYTES }.sorted().toList()
        }.mapNotNull { file ->
            val text = runCatching { Files.readString(file) }.getOrNull() ?: return@mapNotNull null  // не-UTF-8
            if (text.indexOf('\u0000') >= 0) return@mapNotNull null  // бинарник: содержит NUL-байты
            // Paths are relative to the course root with forward slashes, so they start with the
            // module path rather than `src`.
            RestartFileDto(root.relativize(file).toString().replace('\\', '/'), text)
        }
    }

    /** Файлы `src/main` стартера: из [CourseLayout.starterCopy], если она есть, иначе из `starter/`
     *  свежего бандла. */
    private fun starterFiles(
        layout: CourseLayout, item: DailyItemDto, bundle: () -> ByteArray,
    ): List<CodeFileDto> {
        val copy = layout.starterCopy(item.taskKey)
        val entries: Map<String, ByteArray> = if (Files.isRegularFile(copy)) {
            Zips.readEntries(Files.readAllBytes(copy))
        } else {
            // Bundle entries lose their `starter/` prefix. For example, `starter/src/main/A.kt`
            // becomes `src/main/A.kt`, and entries outside `starter/` are ignored.
            Zips.readEntries(bundle()).filterKeys { it.startsWith("starter/") }
                .mapKeys { it.key.removePrefix("starter/") }
        }
        return entries.filterKeys { it.startsWith("src/main/") }
            .map { (path, bytes) -> CodeFileDto(path, String(bytes, Charsets.UTF_8)) }
    }

    companion object {
        /**
         * The limit is 256 × 1024 = 262144 bytes, and it is checked before any file is read.
         */
        private const val MAX_FILE_BYTES = 256 * 1024L
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /** Самый свежий архив для [taskKey], имена которого `<taskKey>-<yyyyMMdd-HHmmss>.zip` — штамп
         *  лексикографически упорядочен, поэтому выбираем максимум по нему. */
        fun latestArchive(dir: Path, taskKey: String): Path? {
            if (!Files.isDirectory(dir)) return null
            // taskKey is escaped so that regex characters in it match literally. Because
            // matchEntire requires the digits right after `<taskKey>-`, archives of key `a` never
            // pick up those of `a-b`.
            val pattern = Regex("${Regex.escape(taskKey)}-(\\d{8}-\\d{6})\\.zip")
            return dir.listDirectoryEntries()
                .mapNotNull { path -> pattern.matchEntire(path.name)?.let { it.groupValues[1] to path } }
                .maxByOrNull { it.first }?.second
        }
    }
}
