/*
 * Gathers the student's IDE activity in a course project and turns it into queued telemetry.
 * start() registers document, VFS, completion and app-focus listeners. Each one maps a file to a
 * task through resolve/resolvePath against the module list that scanModules loads, optionally
 * gates it through working, and hands it to the collector. A fixed-delay timer runs safeTick/tick,
 * which rescans modules, takes a periodic plugin inventory and builds requested snapshots. At each
 * flush interval it drains the collector, stamps hashes, enqueues the events with pending
 * snapshots and sends the queue. start and tick lock on the service, and dispose takes the same
 * lock for its final enqueue.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.project.TaskMeta
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.timed.ServerClock
import app.brinerix.intellij.util.brinerixJson

import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.concurrency.AppExecutorUtil

import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.io.path.listDirectoryEntries

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Project-scoped telemetry hub. Listens to document changes, VFS changes, completions and app focus,
 * feeds them to [TelemetryCollector], and on a timer drains the buffer into the durable queue and
 * flushes it. On submission it attaches a code snapshot of the submitted modules.
 */
@Service(Service.Level.PROJECT)
class TelemetryService(private val project: Project) : Disposable {

    private val log = Logger.getInstance(TelemetryService::class.java)
    /**
     * A getter, so CourseSession is fetched again on every access and layout or active-project
     * changes are seen at once.
     */
    private val session get() = CourseSession.get(project)

    /** Buffers and classifies events; only records while this is the active course project. */
    val collector: TelemetryCollector = TelemetryCollector(
        isTelemetryProject = { !project.isDisposed && session.isActiveCourseProject() },
    )

    /**
     * Snapshots built by tick wait here until a flush enqueues them; it is only touched under the
     * service's lock, in tick and in dispose.
     */
    private val pendingSnapshots = mutableListOf<SnapshotDto>()

    /**
     * Listener threads read this through resolvePath and withHash while the timer thread replaces
     * it, so it is volatile and always swapped for a new list rather than mutated.
     */
    @Volatile private var modules: List<TaskMeta> = emptyList()
    /**
     * Set only after the layout check passes, so a start() that comes before the layout exists can
     * be repeated later.
     */
    private var started = false
    private var task: ScheduledFuture<*>? = null

    /**
     * EPOCH makes the first tick that has a signed-in account flush at once instead of waiting a
     * full interval.
     */
    private var lastFlush: Instant = Instant.EPOCH
    private var lastModulesScan: Instant = Instant.EPOCH
    /**
     * Null means no report yet, so the first tick with a known assignment reports immediately.
     */
    private var lastAiReport: Instant? = null

    @Synchronized
    fun start() {
        // Without a course layout there is no root to resolve task files against, so no listener
        // or timer is registered.
        if (started || session.layout == null) return
        started = true
        scanModules()

        // Typing — whole-text replacements (format/reload) aren't students' typing.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                if (event.isWholeTextReplaced) return
                // Documents with no backing file are ignored.
                val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
                // Passes inserted and removed lengths; typing one character over a three-character
                // selection gives newLength 1 and oldLength 3.
                collector.edit(working(resolve(file)), event.newLength, event.oldLength)
            }
        }, this)

        // Connecting with this as parent ends every subscription when the service is disposed.
        val bus = project.messageBus.connect(this)
        // File origin signals — computed in the listener so events carry them.
        bus.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: MutableList<out VFileEvent>) {
                for (e in events) {
                    // Only content changes and creations are reported; deletions, moves and
                    // renames are dropped.
                    if (e !is VFileContentChangeEvent && e !is VFileCreateEvent) continue
                    val path = e.path
                    // Unlike edits, these skip working, so saves and external refreshes are
                    // recorded whatever window or editor has focus.
                    collector.fileChanged(resolvePath(path), e.isFromSave, e.isFromRefresh)
                }
            }
        })

        // Completions: the selected lookup item is task work, classified like edits.
        bus.subscribe(LookupManagerListener.TOPIC, LookupManagerListener { _, lookup ->
            lookup?.addLookupListener(object : LookupListener {
                // A listener is attached to each new lookup, so every completion popup is tracked
                // separately.
                override fun itemSelected(event: LookupEvent) {
                    val file = FileDocumentManager.getInstance()
                        .getFile(event.lookup.editor.document) ?: return
                    // The size is the accepted item's lookup string length, or 0 when no item is
                    // present.
                    collector.completion(
                        working(resolve(file)),
                        event.item?.lookupString?.length ?: 0,
                        "lookup",
                    )
                }
            })
        })

        // App focus — only when the frame belongs to this project.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
            override fun applicationActivated(ideFrame: IdeFrame) {
                // With several projects open, comparing the frame's project keeps other windows
                // from toggling this project's focus state.
                if (ideFrame.project == project) collector.focus(currentAssignment(), true)
            }
            override fun applicationDeactivated(ideFrame: IdeFrame) {
                if (ideFrame.project == project) collector.focus(currentAssignment(), false)
            }
        })

        // Timer: drain to the queue, then flush on the drain cadence.
        task = AppExecutorUtil.getAppScheduledExecutorService()
            .scheduleWithFixedDelay({ safeTick(force = false) }, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS)
        // cancel(false) lets a tick that is already running finish rather than interrupting it
        // mid-enqueue.
        Disposer.register(this) { task?.cancel(false) }
    }

    /** Paste: records its length and line count. */
    fun pasted(file: VirtualFile, text: String) {
        // Line count comes from lines(), so "a\nb" and "a\n" both count as 2 lines.
        collector.paste(working(resolve(file)), text.length, text.lines().size)
    }

    /**
     * Gate raw IDE events: only when the application is active, this project's frame was focused last,
     * and a file of the same assignment is selected in an editor. Returns [file] when the event counts
     * as the student's work, else null.
     */
    internal fun working(file: TaskFile?): TaskFile? {
        file ?: return null
        // Events arriving while another application has focus are dropped.
        if (!ApplicationManager.getApplication().isActive) return null
        if (IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project != project) return null
        val selected = FileEditorManager.getInstance(project).selectedFiles
        // Any selected editor of the same assignment is enough; editing a test file of assignment
        // A counts while A's main file is selected, but not if only B's files are selected.
        return if (selected.any { resolve(it)?.assignmentId == file.assignmentId }) file else null
    }

    /** Local run result. */
    fun localRun(assignmentId: String, passed: Int, total: Int, compiled: Boolean) {
        collector.runLocal(assignmentId, passed, total, compiled)
    }

    /** Flush now, regardless of the flush cadence. */
    fun flushNow() = safeTick(force = true)

    /** Single-task convenience for [submitted]; same as the one-entry map overload. */
    fun submitted(assignmentId: String, modulePath: String) =
        submitted(mapOf(assignmentId to modulePath))

    /**
     * Code-snapshot trigger: requests a snapshot for each submitted assignment's module and flushes.
     */
    fun submitted(modulePathByAssignment: Map<String, String>) {
        // Requesting only marks the module; the forced tick below builds whatever snapshotsDue
        // reports and flushes without waiting for the cadence.
        for ((assignmentId, modulePath) in modulePathByAssignment) {
            collector.requestSnapshot(assignmentId, modulePath)
        }
        safeTick(force = true)
    }

    private fun safeTick(force: Boolean) {
        // The exception is logged, not rethrown, because an exception escaping a
        // scheduleWithFixedDelay task cancels every later run.
        try { tick(force) } catch (e: Exception) { log.warn("Brinerix telemetry tick failed", e) }
    }

    @Synchronized
    private fun tick(force: Boolean) {
        if (project.isDisposed) return
        val now = Instant.now()
        // New tasks' meta.json files are picked up on the first tick after MODULES_SCAN has
        // passed.
        if (Duration.between(lastModulesScan, now) >= MODULES_SCAN) scanModules()
        reportAiPlugins(now)
        for ((assignmentId, moduleRelPath) in collector.snapshotsDue()) {
            snapshot(assignmentId, moduleRelPath, now)?.let(pendingSnapshots::add)
        }
        // With the 5-second tick and 30-second interval, about every sixth unforced tick goes on
        // to flush.
        if (!force && Duration.between(lastFlush, now) < FLUSH_EVERY) return

        val auth = AuthService.get()
        // Returning before lastFlush is set means every later tick retries; meanwhile events stay
        // in the collector and snapshots pile up in pendingSnapshots.
        val account = auth.account ?: return
        val userId = account.userId ?: return
        val tenantId = auth.tenantId ?: return
        lastFlush = now

        // Hashes are added at drain time, so they reflect module content at the flush, not at each
        // event.
        val events = collector.drain().withHash()
        val queue = TelemetryQueueHolder.get()
        // toList copies the snapshots before the clear below, so the queued body keeps them.
        queue.enqueue(userId, tenantId, TelemetryBody(events = events, snapshots = pendingSnapshots.toList()))
        pendingSnapshots.clear()
        // Only an active course project sends; otherwise the queue keeps buffering.
        if (session.isActiveCourseProject()) {
            // The offset lambda is evaluated by the sender, so it sees the server clock offset
            // current at send time.
            TelemetrySender(
                CodeTasksApi.get(), queue, clockOffsetMillis = { ServerClock.offsetMillis },
            ).flush(userId, tenantId)
        }
    }

    /** Hourly inventory of enabled AI-helper plugins and whether full-line completion is on. */
    private fun reportAiPlugins(now: Instant) {
        // A null lastAiReport makes the comparison null, which is not true, so the report goes
        // ahead.
        if (lastAiReport?.let { Duration.between(it, now) < AI_PLUGINS_EVERY } == true) return
        // Only when there is an assignment to attribute it to and this is the active course project.
        val assignmentId = currentAssignment() ?: return
        if (!session.isActiveCourseProject()) return
        // Stamped only after both checks pass, so a project without an assignment keeps retrying
        // each tick instead of waiting an hour.
        lastAiReport = now
        val plugins = AI_PLUGIN_IDS.filter { isEnabled(it) }
        val fullLineInstalled =
            PluginManagerCore.getPlugin(PluginId.getId(FULL_LINE_PLUGIN))?.let { isEnabled(FULL_LINE_PLUGIN) }
        collector.aiPlugins(assignmentId, plugins, fullLineInstalled)
    }

    /** Installed and not disabled. */
    private fun isEnabled(id: String): Boolean {
        val pid = PluginId.getId(id)
        return PluginManagerCore.getPlugin(pid) != null && !PluginManagerCore.isDisabled(pid)
    }

    /**
     * An open task view wins over the collector's last assignment.
     */
    private fun currentAssignment(): String? = session.view?.task?.assignmentId
        ?: collector.lastAssignmentId // fallback when no task view is open

    /**
     * Stamp each event with a content hash of its module's source tree, computed once per module per flush.
     */
    private fun List<TelemetryEventDto>.withHash(): List<TelemetryEventDto> {
        // Keyed by module path, so events of one module share one hash computation within a flush.
        val cache = HashMap<String, String?>()
        return map { e ->
            val module = modules.find { it.assignmentId == e.assignmentId }?.modulePath ?: return@map e
            val hash = cache.getOrPut(module) { runCatching { moduleHash(module) }.getOrNull() } ?: return@map e
            // Merges into existing data; a "hash" key already present is replaced by the new
            // value.
            e.copy(data = JsonObject((e.data ?: JsonObject(emptyMap())) + ("hash" to JsonPrimitive(hash))))
        }
    }

    private fun moduleHash(modulePath: String): String? {
        val root = session.layout?.root ?: return null
        // Only src/main is hashed, so edits to tests or build files leave the hash unchanged.
        val src = root.resolve(modulePath).resolve("src/main")
        if (!Files.isDirectory(src)) return null
        val md = MessageDigest.getInstance("SHA-256")
        // Sorting makes the digest independent of walk order; files over MAX_FILE_BYTES on disk
        // are left out.
        Files.walk(src).use { stream ->
            stream.filter { Files.isRegularFile(it) && Files.size(it) <= MAX_FILE_BYTES }.sorted().toList()
        }.forEach { p ->
            val body = ReadAction.compute<String?, RuntimeException> {
                // An open document's text is preferred so unsaved edits count; otherwise the disk
                // copy is read, and unreadable files are skipped.
                LocalFileSystem.getInstance().findFileByNioFile(p)?.let { FileDocumentManager.getInstance().getCachedDocument(it)?.text }
            } ?: runCatching { Files.readString(p) }.getOrNull() ?: return@forEach
            // Slash-separated relative paths and zero-byte separators keep the hash the same
            // across OSes and let a rename or a shifted file boundary change it.
            md.update(FileUtil.toSystemIndependentName(src.relativize(p).toString()).toByteArray())
            md.update(0); md.update(body.toByteArray()); md.update(0)
        }
        // The first 12 digest bytes become 24 lowercase hex characters.
        return md.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    /** Module src snapshot with live editor content, under the per-file and per-snapshot byte caps. */
    private fun snapshot(assignmentId: String, modulePath: String, now: Instant): SnapshotDto? {
        val root = session.layout?.root ?: return null
        val src = root.resolve(modulePath).resolve("src/main")
        if (!Files.isDirectory(src)) return null
        val files = mutableListOf<SnapshotFileDto>()
        var used = 0
        val paths = Files.walk(src).use { it.filter { p -> Files.isRegularFile(p) }.sorted().toList() }
        for (p in paths) {
            // The cap uses the size on disk, even when the text then comes from the editor.
            if (Files.size(p) > MAX_FILE_BYTES) continue
            val text = ReadAction.compute<String?, RuntimeException> {
                val vfile = LocalFileSystem.getInstance().findFileByNioFile(p)
                vfile?.let { FileDocumentManager.getInstance().getCachedDocument(it)?.text }
            } ?: runCatching { Files.readString(p) }.getOrNull() ?: continue
            // Skip binary content.
            if (text.indexOf('\u0000') >= 0) continue
            // Paths are relative to the project root, unlike moduleHash, which uses paths relative
            // to src/main.
            val rel = FileUtil.toSystemIndependentName(root.relativize(p).toString())
            // JSON-encoded length approximates the wire weight (quotes, escapes, non-ASCII).
            val bytes = brinerixJson.encodeToString(String.serializer(), text)
                .toByteArray().size + rel.length + FILE_OVERHEAD
            // Stops at the first file that does not fit, so the snapshot is a sorted prefix; with
            // 990,000 used, a 20,000-byte file ends it and any later smaller files are left out.
            if (used + bytes > MAX_SNAPSHOT_BYTES) break
            used += bytes
            files += SnapshotFileDto(rel, text)
        }
        // A module with no usable files yields null, so nothing is queued.
        return files.takeIf { it.isNotEmpty() }?.let { SnapshotDto(assignmentId, now.toString(), it) }
    }

    private fun scanModules() {
        // Stamped before the checks, so a missing layout or tasks folder is retried only after the
        // full interval.
        lastModulesScan = Instant.now()
        val root = session.layout?.root ?: return
        val tasks = root.resolve(".brinerix").resolve("tasks")
        if (!Files.isDirectory(tasks)) return
        modules = tasks.listDirectoryEntries().mapNotNull { dir ->
            runCatching {
                // Each task folder must hold a meta.json; folders whose file is missing or fails
                // to parse are dropped silently.
                brinerixJson.decodeFromString(TaskMeta.serializer(), Files.readString(dir.resolve("meta.json")))
            }.getOrNull()
        }
    }

    /** Classify a local file via [TaskFiles]. */
    internal fun resolve(file: VirtualFile): TaskFile? =
        if (file.isInLocalFileSystem) resolvePath(file.path) else null

    private fun resolvePath(path: String): TaskFile? {
        val root = session.layout?.root ?: return null
        // The root uses slash separators before being compared with the incoming path.
        val rootStr = FileUtil.toSystemIndependentName(root.toString())
        return TaskFiles.resolve(rootStr, path, modules)
    }

    override fun dispose() {
        // Best-effort final enqueue so the project's tail isn't stranded in the buffer.
        runCatching {
            val auth = AuthService.get()
            // Returning here leaves dispose, so a signed-out user's buffered events are not
            // enqueued.
            val account = auth.account ?: return
            val userId = account.userId ?: return
            val tenantId = auth.tenantId ?: return
            // Same monitor as the synchronized tick, so a running tick finishes before this drain.
            synchronized(this) {
                // drain(force = true) empties the buffer; nothing is hashed or sent here, and the
                // durable queue keeps the body.
                TelemetryQueueHolder.get().enqueue(userId, tenantId, TelemetryBody(events = collector.drain(force = true), snapshots = pendingSnapshots.toList()))
                pendingSnapshots.clear()
            }
        }
    }

    companion object {
        private val FLUSH_EVERY = Duration.ofSeconds(30)
        private val MODULES_SCAN = Duration.ofSeconds(10)
        private val AI_PLUGINS_EVERY = Duration.ofHours(1)
        /**
         * Flush, rescan and report intervals are checked only on ticks, so each fires up to one
         * tick late.
         */
        private const val TICK_SECONDS = 5L
        private const val MAX_FILE_BYTES = 256 * 1024L          // skip a single file > 256 KB
        private const val MAX_SNAPSHOT_BYTES = 1_000_000        // ~1 MB per snapshot
        private const val FILE_OVERHEAD = 32                    // per-file serialization overhead estimate

        // Known AI/line-completion plugin ids.
        val AI_PLUGIN_IDS = listOf(
            "com.github.copilot", "com.intellij.ml.llm", "org.jetbrains.junie",
            "com.codeium.intellij", "com.tabnine.TabNine", "com.tabnine.TabNine-Enterprise",
            "com.supermaven.intellij", "com.github.continuedev.continueintellijextension",
            "com.sourcegraph.jetbrains",
        )
        /**
         * Used both to test whether the plugin is present and whether it is enabled.
         */
        const val FULL_LINE_PLUGIN = "org.jetbrains.completion.full.line"

        /**
         * Returns the project's single instance from the service container.
         */
        fun get(project: Project): TelemetryService =
            project.service<TelemetryService>()
    }
}
