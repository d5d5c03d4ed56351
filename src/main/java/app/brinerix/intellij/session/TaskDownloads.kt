/*
 * Puts a course task's files on disk and in the editor. A background job checks whether the bundle
 * is already downloaded and downloads or refreshes it as needed. It then records the metadata,
 * registers the module, fills the task view, opens the main file and loads the attempts.
 * Downloading fetches saved code before it installs the starter bundle, so the saved code lands on
 * top, and then refreshes the VFS and the build. Replacing `src/main` validates paths through
 * `safeTarget`, then on the EDT writes documents and deletes unlisted files in one write command.
 * Every member reads layout, adapter and project from the shared `CourseSession` and returns
 * quietly when the layout is absent.
 *
 * Retries a fetch of saved code and treats "no attempt yet" as an empty result. The request and
 * the wait are passed in as functions, so any fetch and any pause can be supplied.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeFileDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.project.TaskDownloader
import app.brinerix.intellij.project.TaskMeta
import app.brinerix.intellij.project.TaskUpdates

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil

import java.nio.file.Files
import java.nio.file.Path

/**
 * The course-files side of [CourseSession]: fetching a task's starter bundle
 * onto disk (and, for resume, the learner's most recent saved code
 * restored into `src/main`), restoring a specific attempt back into
 * `src/main` on demand, and opening the task's main file in the editor.
 */
internal class TaskDownloads(private val s: CourseSession) {

    private val log = Logger.getInstance(TaskDownloads::class.java)

    /**
     * Download a task's bundle if it isn't on disk yet, then load its view.
     */
    fun prepare(task: TaskDto, lessonOrder: Int) {
        // Without a course layout the background job is never started, so nothing is downloaded or
        // shown.
        val layout = s.layout ?: return
        s.background(BrinerixBundle.message("task.downloading", task.title)) { indicator ->
            // A task is "fresh" when no bundle is on disk yet.
            val existing = layout.readMeta(task.taskKey)
            // Computed before any download, so it stays true after `download` installs the bundle;
            // it decides both code restore and the closing `s.refresh()`.
            val fresh = !layout.isDownloaded(task.taskKey)
            if (fresh) {
                // Unlike the refresh branch below, a failure here is not caught in this block.
                download(task, lessonOrder, indicator, restoreCode = true)
            } else if (TaskUpdates.isOutdated(task.updatedAt, existing?.downloadedAt)) {
                // The task changed on the server since the download.
                // Refresh synchronously, without restoring code. A failed
                // refresh is logged, not surfaced.
                val refreshed = runCatching {
                    // No saved code is fetched on this path, so only the bundle request is made.
                    download(task, lessonOrder, indicator, restoreCode = false)
                }
                refreshed.onFailure { e ->
                    log.info("Brinerix: refreshing the updated task ${task.taskKey} failed: ${e.message}")
                }
            }
            // Read again after any download so the view reflects the newly installed bundle; with
            // no metadata the view is left unloaded.
            val meta = layout.readMeta(task.taskKey) ?: return@background
            s.rememberDownload(meta)
            s.adapter?.registerModule(layout.root, meta.modulePath)
            // Marks the view `downloaded` together with the manifest and description, in one update.
            s.updateView(task.assignmentId) {
                it.copy(
                    manifest = layout.readManifest(task.taskKey),
                    descriptionMarkdown = layout.description(task.taskKey),
                    downloaded = true,
                )
            }
            openMainFile(meta)
            // Attempts are loaded only after the view and editor have been set up.
            s.loadAttempts(task.assignmentId)
            // Re-sync once a fresh download of a TODO task settles, so its
            // new status shows up.
            if (fresh && task.status == TaskStatus.TODO) s.refresh()
        }
    }

    /**
     * Install the starter bundle on disk; if [restoreCode] (resume), write
     * the most recent saved attempt on disk.
     */
    private fun download(
        task: TaskDto,
        lessonOrder: Int,
        indicator: ProgressIndicator,
        restoreCode: Boolean,
    ) {
        val layout = s.layout ?: return
        // A missing layout returns quietly, but a missing adapter throws; in the refresh branch of
        // `prepare` that throw is caught and logged.
        val adapter = s.adapter ?: error("no language adapter")
        indicator.text = BrinerixBundle.message("task.downloading", task.title)
        val api = CodeTasksApi.get()
        // Never leave a starter bundle over a saved attempt: fetch the
        // latest code first (none yet means the starter stays), then
        // write it ourselves over the installed starter files.
        val savedCode = if (restoreCode) {
            // A 404 comes back as an empty list, so a task with no attempts keeps its starter
            // files.
            fetchLatestCode({ api.latestCode(task.assignmentId) })
        } else {
            emptyList()
        }
        // Runs after the code fetch, so a fetch that finally throws aborts before anything is
        // installed.
        val meta = TaskDownloader(layout, adapter).install(
            api.bundle(task.assignmentId), task.assignmentId, task.taskKey, lessonOrder,
        )
        // Empty when `restoreCode` is false or no attempt exists; the installed starter files are
        // then left as they are.
        if (savedCode.isNotEmpty()) {
            writeOnDisk(layout.root.resolve(meta.modulePath), savedCode)
        }
        // Synchronous, recursive refresh of the course root so the new
        // files are visible to the IDE before the build is refreshed.
        LocalFileSystem.getInstance()
            .refreshNioFiles(listOf(layout.root), false, true, null)
        // Runs after the VFS refresh so the build sees the files just written.
        adapter.refreshBuild(s.project)
    }

    /** Write file contents to disk without VFS documents (per-file paths,
     * skipped files left out). For a just-unpacked directory. */
    private fun writeOnDisk(moduleDir: Path, files: List<CodeFileDto>) {
        for (file in files) {
            if (file.skipped) continue
            // Drops files with a null `modulePath` or a path that normalizes outside `src/main`,
            // e.g. `src/main/../build.gradle`.
            val target = safeTarget(moduleDir, file) ?: continue
            // Nested packages need their parent directories created before `writeString`.
            Files.createDirectories(target.parent)
            Files.writeString(target, file.content)
        }
    }

    /**
     * Replace `src/main` with a past attempt. Files absent from it are
     * deleted, so an attempt with a different file set restores faithfully.
     */
    fun restoreAttempt(task: TaskDto, files: List<CodeFileDto>) {
        replaceSrcMain(
            task.taskKey,
            files,
            BrinerixBundle.message("attempts.restore.command"),
            BrinerixBundle.message("attempts.restored"),
        )
    }

    /**
     * Make `src/main` of the task's module exactly the [files]: write each
     * file, delete the files of `src/main` absent from the set. Only paths
     * under `src/main` are accepted. The changes run later on the EDT as
     * one named write command.
     */
    fun replaceSrcMain(
        taskKey: String,
        files: List<CodeFileDto>,
        commandName: String,
        doneMessage: String,
    ) {
        val layout = s.layout ?: return
        val meta = layout.readMeta(taskKey) ?: return
        val moduleDir = layout.root.resolve(meta.modulePath).toAbsolutePath().normalize()
        val srcMain = moduleDir.resolve("src/main")
        // Passes when at least one non-skipped file has an acceptable path. If every path is like
        // `src/test/A.kt`, an error is shown and nothing changes.
        if (files.none { !it.skipped && safeTarget(moduleDir, it) != null }) {
            // A mixed set is still restored — the valid files carry their
            // code — but a set without a single acceptable path is not to
            // be restored silently.
            log.warn("Brinerix: files outside src/main: ${files.take(3).map { it.path }}")
            s.notifyError(BrinerixBundle.message("attempts.restore.failed"))
            return
        }
        // Work runs later on the EDT in a non-modal state, so this method returns before any file
        // changes.
        ApplicationManager.getApplication().invokeLater(
            {
                // The project may have been closed between scheduling and running.
                if (s.project.isDisposed) return@invokeLater
                WriteCommandAction.writeCommandAction(s.project)
                    .withName(commandName)
                    .run<RuntimeException> {
                        // Holds the normalized absolute target of every acceptable file, skipped
                        // ones included, so the deletion pass below spares them.
                        val keep = LinkedHashSet<Path>()
                        for (file in files) {
                            val target = safeTarget(moduleDir, file) ?: continue
                            keep.add(target)
                            if (file.skipped) continue // kept on disk as is, not rewritten
                            // If the directory cannot be created, the file is not written but
                            // stays in `keep`, so an existing copy is not deleted.
                            val parentVf = VfsUtil.createDirectoryIfMissing(target.parent.toString())
                                ?: continue
                            val vf = parentVf.findChild(target.fileName.toString())
                                ?: parentVf.createChildData(this, target.fileName.toString())
                            val document = FileDocumentManager.getInstance().getDocument(vf)
                                ?: continue
                            // Saved code may carry \r\n; documents hold \n only.
                            document.setText(StringUtil.convertLineSeparators(file.content))
                            // Saved at once so the disk matches before the deletion pass and any
                            // build that follows.
                            FileDocumentManager.getInstance().saveDocument(document)
                        }
                        // Without an existing `src/main` there is nothing to delete.
                        if (Files.isDirectory(srcMain)) {
                            // The walk is collected into a list inside `use`, so the stream is
                            // closed before any file is deleted.
                            Files.walk(srcMain).use { stream ->
                                stream.filter { Files.isRegularFile(it) }.toList()
                            }
                                .filter { it.toAbsolutePath().normalize() !in keep }
                                .forEach { file ->
                                    LocalFileSystem.getInstance()
                                        .findFileByNioFile(file)?.delete(this)
                                }
                        }
                    }
                // Shown after the write command finishes, in the same EDT task.
                s.notifyInfo(doneMessage)
            },
            ModalityState.nonModal(),
        )
    }

    /** Safe target path for a wire file within its own module — only under `src/main`. */
    private fun safeTarget(moduleDir: Path, file: CodeFileDto): Path? {
        // Both sides are normalized, so `startsWith` compares like with like even when the caller
        // passes an unnormalized `moduleDir`.
        val root = moduleDir.toAbsolutePath().normalize()
        val target = root.resolve(file.modulePath ?: return null).normalize()
        // `Path.startsWith` compares whole name elements, so `src/mainx/A.kt` does not match
        // `src/main`.
        return if (target.startsWith(root.resolve("src/main"))) target else null
    }

    /** Open the task's module main file in the editor. */
    fun openMainFile(meta: TaskMeta) {
        val layout = s.layout ?: return
        val adapter = s.adapter ?: return
        // With no main file found by the adapter, nothing is opened.
        val mainFile = adapter.mainFile(layout.root.resolve(meta.modulePath)) ?: return
        ApplicationManager.getApplication().invokeLater {
            // Refreshing first lets the VFS find a file that was just written to disk.
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(mainFile)
                ?: return@invokeLater
            if (s.project.isDisposed) return@invokeLater
            OpenFileDescriptor(s.project, vf).navigate(true)
        }
    }
}

/**
 * Fetch the task's most recent saved attempt: a `404` ("no attempts yet")
 * is an empty list, any other client error (except 408 and 429) is thrown
 * at once, and every other failure is retried with a linear pause up to
 * [attempts] total. Returns the files, empty when there is no saved
 * attempt; throws only when retrying is pointless or exhausted. [pause]
 * runs between tries with the number of the failed attempt.
 */
internal fun fetchLatestCode(
    fetch: () -> List<CodeFileDto>,
    attempts: Int = 3,
    pause: (attempt: Int) -> Unit = { Thread.sleep(1000L * it) },
): List<CodeFileDto> {
    var attempt = 1
    while (true) {
        try {
            return fetch()
        } catch (e: ApiException) {
            when {
                // 404 means no saved attempt, so the result is empty and is not an error.
                e.status == 404 -> return emptyList()
                // Retried: 408, 429 and any status outside 400–499, such as 500 or 503.
                e.status !in 400..499 || e.status == 408 || e.status == 429 -> {
                    // With the default of 3 attempts, the third failure is rethrown.
                    if (attempt >= attempts) throw e
                }
                else -> throw e // other client errors: retrying cannot help
            }
        } catch (e: RuntimeException) {
            // Any other failure is treated as transient and retried.
            if (attempt >= attempts) throw e
        }
        // With the default pause, the waits are 1000 ms and then 2000 ms, so three tries wait 3 s
        // in total.
        pause(attempt)
        attempt++
    }
}
