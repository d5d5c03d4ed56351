/*
 * Keeps the course state of one project: load status, the signed-in user's courses, the marker's
 * course tree, today's daily portion and the view of the open task. Every change is announced on a
 * project-level topic so the UI can repaint. refresh loads courses, tree and daily on a pooled
 * thread, repaints the open task, restores exam sessions, rebinds the running timed session and
 * flushes queued checks. Selecting a task shows a first view at once and fills in manifest,
 * description, hints and download preparation in the background. All later writes go through
 * updateView, which drops changes meant for a task that is no longer open. Download, check and
 * hand-in work goes to helper objects that share the busy flag, the view reference and the
 * notification helpers.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiErrors
import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.api.CourseTreeDto
import app.brinerix.intellij.api.DailyDto
import app.brinerix.intellij.api.DailyItemDto
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.api.FeatureDisabledException
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.auth.NotSignedInException
import app.brinerix.intellij.check.Outbox
import app.brinerix.intellij.check.ResultBuilder
import app.brinerix.intellij.check.StyleFinding
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.lang.LanguageAdapter
import app.brinerix.intellij.project.CourseLayout
import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.project.CourseProjects
import app.brinerix.intellij.project.ProjectClassifier
import app.brinerix.intellij.project.ProjectKind
import app.brinerix.intellij.project.TaskMeta
import app.brinerix.intellij.project.TaskUpdates
import app.brinerix.intellij.realtime.RealtimeListener
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.realtime.SessionState
import app.brinerix.intellij.realtime.Signal
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.timed.ActiveSession
import app.brinerix.intellij.timed.ServerClock
import app.brinerix.intellij.timed.TimedSessions
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.Topic
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Course state for one project: the courses, the marker's course tree and the open task.
 *
 * The task flow is delegated to [TaskDownloads], [TaskChecks] and [SessionHandIn], which read the
 * shared state and UI plumbing through this service.
 */
@Service(Service.Level.PROJECT)
class CourseSession(internal val project: Project) : Disposable {

    /**
     * projectDir is null when the project has no base path, and then marker and layout are null
     * too.
     */
    val projectDir: Path? = project.basePath?.let(Path::of)
    val marker: CourseMarker? = projectDir?.let(CourseMarker::read)
    /**
     * A layout exists only when a marker was read, so every method that returns early on a null
     * layout also needs a marker.
     */
    val layout: CourseLayout? = projectDir?.takeIf { marker != null }?.let(::CourseLayout)

    internal val log = Logger.getInstance(CourseSession::class.java)

    /**
     * refresh moves IDLE to LOADING, then to READY or to one failure state chosen by the exception
     * type. IDLE is also set when nobody is signed in or there is no tenant.
     */
    enum class Load { IDLE, LOADING, READY, OFFLINE, FEATURE_DISABLED, ERROR }

    /**
     * Volatile because refresh writes it from a pooled thread while UI code reads it.
     */
    @Volatile var load: Load = Load.IDLE
        internal set

    /** The signed-in student's courses. */
    @Volatile var courses: List<CourseDto> = emptyList()
        private set

    /** The marker's course tree; null until loaded or when this is not an active course project. */
    @Volatile var tree: CourseTreeDto? = null
        private set

    /** Today's portion for the marker's course; null when it could not be read. */
    @Volatile var daily: DailyDto? = null
        private set

    /** When each downloaded task was fetched, by task key. */
    private val downloadedAtByKey = ConcurrentHashMap<String, String>()

    /** Bumped per task selected; stale background loads check it before writing. */
    private val selectSeq = AtomicLong()
    /**
     * The busy flag is kept outside the stored view, so toggling it needs no updateView. The
     * getter overlays the current flag and copies only when it differs: a stored busy=false with
     * the flag set returns a copy with busy=true, and a matching value returns the stored
     * instance.
     */
    val view: TaskView? get() {
        val v = viewRef.get() ?: return null
        val isBusy = busyFlag.get()
        return if (isBusy == v.busy) v else v.copy(busy = isBusy)
    }
    /**
     * Internal so the helpers can read it. Writes should go through updateView so the same-task
     * rule holds and listeners are told.
     */
    internal val viewRef = AtomicReference<TaskView?>(null)
    /**
     * Holds the single periodic hints recheck. It is swapped on each selection and cancelled in
     * dispose.
     */
    private val hintsRecheck = AtomicReference<ScheduledFuture<*>?>(null)
    /**
     * One guard for long task operations. acquireBusy takes it only through compareAndSet, so only
     * one caller holds it at a time.
     */
    private val busyFlag = AtomicBoolean(false)
    /**
     * Only the exam key is kept. selectedExam resolves it against the current tree on every read,
     * so after a refresh it gives the new ExamDto, or null once the exam is gone from the tree.
     */
    private val examKeyRef = AtomicReference<String?>(null)

    val selectedExam: ExamDto? get() {
        val key = examKeyRef.get() ?: return null
        return tree?.exams?.firstOrNull { it.examKey == key }
    }

    /**
     * Selecting an exam leaves the task view in place. selectTask is what clears the exam key.
     */
    fun selectExam(exam: ExamDto) {
        examKeyRef.set(exam.examKey)
        fire()
        TaskWindows.showTask(project)
    }
    val busy: Boolean get() = busyFlag.get()

    /**
     * The helpers are built during construction and get a reference to this service. SessionHandIn
     * shares the same TaskChecks instance.
     */
    private val downloads = TaskDownloads(this)
    private val checks = TaskChecks(this)
    private val handIn = SessionHandIn(this, checks)
    private val dailyRestart = DailyRestart(this, downloads)
    /**
     * Assignment ids of tasks pushed by a teacher, added in onSignal. Nothing in this class
     * removes them.
     */
    val pushedFromLesson: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Data-class equality lets authChanged compare user and tenant in one step.
     */
    private data class Identity(val userId: String?, val tenantId: String?)

    /**
     * The last user and tenant seen by refresh or authChanged. Auth events that repeat it are
     * ignored.
     */
    @Volatile private var identity: Identity? = null

    /** What this project is for the signed-in user; enrolment counts only once the courses are loaded. */
    val kind: ProjectKind
        get() {
            val auth = AuthService.get()
            // Null rather than the current list until loading has finished, so the empty list held
            // before loading is not taken as "enrolled in nothing".
            val enrolled = if (load == Load.READY) courses.map { it.courseId } else null
            return ProjectClassifier.classify(marker, auth.account?.userId, auth.tenantId, enrolled)
        }

    fun isActiveCourseProject(): Boolean = kind == ProjectKind.COURSE

    init {
        // connect(this) ties the subscription to this service, so it ends when the service is
        // disposed.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(BrinerixEvents.TOPIC, object : BrinerixEvents {
                override fun authChanged() {
                    val auth = AuthService.get()
                    val now = Identity(auth.account?.userId, auth.tenantId)
                    if (now == identity) return
                    identity = now
                    // The selection and the tree belong to the previous identity.
                    viewRef.set(null)
                    tree = null
                    // refresh records the new identity itself. If the new state is signed out,
                    // refresh sets IDLE with no courses.
                    refresh()
                }
            })

        // A markerless project has nothing to keep in sync.
        if (marker != null) {
            ApplicationManager.getApplication().messageBus.connect(this)
                .subscribe(RealtimeListener.TOPIC, object : RealtimeListener {
                    override fun signal(signal: Signal) = onSignal(signal)
                    override fun resync() = refresh()
                })

            ApplicationManager.getApplication().messageBus.connect(this)
                .subscribe(TimedSessions.TOPIC, TimedSessions.Listener { s, _ ->
                    val v = view ?: return@Listener
                    // s is null when no timed session is running, and then the open task counts as
                    // outside a session.
                    val inSession = s != null && s.assignmentIds.contains(v.task.assignmentId)
                    if (inSession != v.inSession) {
                        // Entering a session hides the unlocked hints, forbids revealing and sets
                        // disabled. Leaving keeps the current hints with disabled false and then
                        // asks the server again. The update runs only when the in-session state
                        // actually flips.
                        updateView(v.task.assignmentId) {
                            it.copy(
                                inSession = inSession,
                                hints = it.hints?.copy(
                                    unlocked = if (inSession) emptyList() else it.hints.unlocked,
                                    canReveal = if (inSession) false else it.hints.canReveal,
                                    disabled = inSession,
                                ),
                            )
                        }
                        // The hints were blanked while the session ran, so they are fetched fresh
                        // once it ends.
                        if (!inSession) loadHints(v.task.assignmentId)
                    }
                })

            // While checks wait to be sent, refresh now and then so the outbox gets flushed.
            val sweep = AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay({
                    // Runs every two minutes after a first wait of two minutes. The refresh is
                    // skipped while a task operation holds the busy flag, or when no checks are
                    // pending.
                    if (!busy && checks.pending().isNotEmpty()) refresh()
                }, 2, 2, TimeUnit.MINUTES)
            // cancel(false) lets a sweep that is already running finish.
            Disposer.register(this, Disposable { sweep.cancel(false) })
        }
    }

    /**
     * Falls back to "java-maven" when there is no marker or the marker names no language. The
     * result can still be null if no adapter matches.
     */
    internal val adapter: LanguageAdapter?
        get() = LanguageAdapter.forLanguage(marker?.language ?: "java-maven")

    /**
     * Null when there is no marker or the marker's course is not among the loaded courses.
     */
    val course: CourseDto?
        get() = marker?.let { m -> courses.firstOrNull { it.courseId == m.courseId } }

    /** Loads the courses and, in an active course project, the marker's course tree. */
    fun refresh(then: (() -> Unit)? = null) {
        // Without a session or a tenant there is no request. State is reset at once and listeners
        // are told, and the then callback is not called on this path.
        if (!AuthService.get().isSignedIn || AuthService.get().tenantId == null) {
            load = Load.IDLE
            courses = emptyList()
            fire(); return
        }
        val auth = AuthService.get()
        // The identity is recorded before loading, so a later authChanged with the same user and
        // tenant does nothing.
        identity = Identity(auth.account?.userId, auth.tenantId)
        load = Load.LOADING
        fire()
        // All network work runs on a pooled thread. The volatile fields let UI readers see each
        // value as soon as it is assigned.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val api = CodeTasksApi.get()
                courses = api.courses()
                // The tree is fetched only for an active course project and cleared otherwise.
                tree = if (isActiveCourseProject()) marker?.let { api.tree(it.courseId) } else null
                // Must follow the tree assignment, because the download times are read per task
                // key of that tree.
                cacheDownloads()
                // Projects that are not active course projects trigger a rescan of the course
                // project list. A failing rescan is ignored.
                if (!isActiveCourseProject()) runCatching { CourseProjects.get().rescan() }
                // loadDaily gives null without a tree, so it has to run after the tree is set.
                daily = loadDaily(api)
                // READY is set before the repaint and the session binding, so the project kind
                // used by ownsSession and bindSession counts enrolment.
                load = Load.READY
                // The open task may have changed on the server: repaint it in place.
                val v = view
                // The open task is swapped for the server's copy. Manifest, hints, result and tab
                // stay as they are.
                if (v != null) tree?.tasks?.firstOrNull { it.assignmentId == v.task.assignmentId }
                    ?.let { updateView(v.task.assignmentId) { cur -> cur.copy(task = it) } }
                // Exams still in progress are restored first. Then the running session is bound if
                // this project owns it, and the outbox is flushed last.
                restoreExam()
                bindActiveSession()
                checks.flushOutbox()
            } catch (error: OfflineException) {
                // An exception in the middle of the try leaves any fields already assigned
                // (courses, perhaps the tree) at their new values. Only load tells which step
                // failed.
                load = Load.OFFLINE
            } catch (error: FeatureDisabledException) {
                load = Load.FEATURE_DISABLED
            } catch (error: NotSignedInException) {
                load = Load.IDLE
            } catch (error: Exception) {
                log.warn("Brinerix refresh failed", error)
                load = Load.ERROR
            }
            // Listeners are told and then runs after every outcome, failures included. Callbacks
            // therefore look up what they need, for example in the tree, and return when it is
            // missing.
            fire()
            then?.invoke()
        }
    }

    /** Reloads the tree and the daily portion; a failed tree request keeps the old tree. */
    internal fun reloadTree() {
        // Runs on the caller's thread. A failed tree request is swallowed and the old tree stays.
        marker?.let { m ->
            runCatching { tree = CodeTasksApi.get().tree(m.courseId) }
        }
        cacheDownloads()
        // Unlike the tree, daily is always replaced and becomes null when its request fails.
        daily = loadDaily(CodeTasksApi.get())
        fire()
    }

    /**
     * Reads meta only for tasks in the current tree. Entries for keys outside that tree stay in
     * the map.
     */
    private fun cacheDownloads() {
        val l = layout ?: return
        tree?.tasks?.forEach { t ->
            l.readMeta(t.taskKey)?.let { downloadedAtByKey[t.taskKey] = it.downloadedAt }
        }
    }

    fun downloadedAt(taskKey: String): String? = downloadedAtByKey[taskKey]

    /**
     * Called after a download so later outdated checks and listeners see the new fetch time.
     */
    internal fun rememberDownload(meta: TaskMeta) {
        downloadedAtByKey[meta.taskKey] = meta.downloadedAt
        fire()
    }

    /**
     * Today's portion needs the marker's course tree.
     * A failed request is only logged and gives null.
     */
    private fun loadDaily(api: CodeTasksApi): DailyDto? {
        val m = marker ?: return null
        // Daily is bound to the tree: no tree, such as in a non-course project, means no request.
        if (tree == null) return null

        return runCatching { api.daily(m.courseId) }
            .onFailure { log.info("Brinerix: daily portion not read: ${it.message}") }
            .getOrNull()
    }

    /** Selects the daily item's task, taken from the tree when it is there. */
    fun selectDaily(item: DailyItemDto) {
        selectTask(
            tree?.tasks?.firstOrNull { it.assignmentId == item.assignmentId }
                ?: TaskDto(
                    assignmentId = item.assignmentId, taskKey = item.taskKey, lessonId = item.lessonId,
                    order = 0, title = item.title, level = item.level, points = item.points,
                    status = TaskStatus.PASSED,
                ),
        )
    }

    /** Restarts a daily task, unless it belongs to the running session. */
    fun restartDaily(item: DailyItemDto) {
        // Restarting a task that belongs to the running timed session is ignored.
        if (sessionOf(item.assignmentId) != null) return
        dailyRestart.restart(item)
    }

    fun restoreOwnDaily(item: DailyItemDto) = dailyRestart.restoreOwn(item)

    fun hasDailyArchive(item: DailyItemDto): Boolean = dailyRestart.hasArchive(item)

    /**
     * Selecting a task shows it right away and prepares it in the background.
     */
    fun selectTask(task: TaskDto) {
        // Both guards return silently, with no view and no message.
        val l = layout ?: return
        if (!isActiveCourseProject()) return
        // A locked lesson opens only the tasks of a running session.
        val lesson = tree?.lessons?.firstOrNull { it.lessonId == task.lessonId }
        // An unknown lesson (null) does not block. Only a lesson that is known and locked needs a
        // running session containing the task.
        if (lesson != null && !lesson.unlocked && sessionOf(task.assignmentId) == null) return
        // Siblings are ordered by order. index is the 1-based position: the third of five tasks
        // gives index 3 and total 5. A task missing from the list gives indexOfFirst -1, so index
        // 0.
        val siblings = tree?.tasks?.filter { it.lessonId == task.lessonId }
            ?.sortedWith(TaskOrderComparator()).orEmpty()
        // Clears the exam selection so that selectedExam becomes null while the task is shown.
        examKeyRef.set(null)
        // The first view has no manifest or description yet. The background job fills them in
        // through updateView.
        viewRef.set(
            TaskView(
                task = task, lesson = lesson,
                indexInLesson = siblings.indexOfFirst { it.assignmentId == task.assignmentId } + 1,
                countInLesson = siblings.size, manifest = null, descriptionMarkdown = null, downloaded = false,
                queued = false,
                inSession = sessionOf(task.assignmentId) != null, lessonTasks = siblings,
                updated = TaskUpdates.isOutdated(task.updatedAt, downloadedAt(task.taskKey)),
            ),
        )
        fire()

        TaskWindows.showTask(project)

        // Each selection bumps the sequence. If task A gets seq 1 and task B is selected before
        // A's job starts, A's job sees 1 ≠ 2 and stops.
        val seq = selectSeq.incrementAndGet()
        ApplicationManager.getApplication().executeOnPooledThread {
            if (seq != selectSeq.get()) return@executeOnPooledThread
            val manifest = l.readManifest(task.taskKey)
            val text = l.description(task.taskKey)
            val cached = l.isDownloaded(task.taskKey)
            val queued = AuthService.get().account?.let { Outbox.get().isQueued(it.userId, task.assignmentId) } ?: false
            // updateView is also keyed by assignment id, so these disk results only land if this
            // task is still open.
            updateView(task.assignmentId) {
                it.copy(manifest = manifest, descriptionMarkdown = text, downloaded = cached, queued = queued)
            }
            // Checked again after the disk reads, so a newer selection skips hints, the recheck
            // schedule and download preparation for this one.
            if (seq != selectSeq.get()) return@executeOnPooledThread
            loadHints(task.assignmentId)
            scheduleHintsRecheck(task.assignmentId)

            // A lesson order of 0 is passed when the lesson is unknown.
            downloads.prepare(task, lesson?.order ?: 0)
        }
    }

    /** Opens the file of a style finding at its line, inside the downloaded task's module. */
    fun openFinding(finding: StyleFinding) {
        val task = view ?: return
        val l = layout ?: return
        val meta = l.readMeta(task.task.taskKey) ?: return
        // The path is the layout root, then the module path from the task's meta, then the
        // finding's file. A task without meta (not downloaded) opens nothing.
        val path = l.root.resolve(meta.modulePath).resolve(finding.file)

        ApplicationManager.getApplication().invokeLater {
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return@invokeLater
            OpenFileDescriptor(project, file, (finding.line - 1).coerceAtLeast(0), 0).navigate(true)
        }
    }

    /** Switches the tab; the notes and hints tabs load their content. */
    fun selectTab(tab: TaskTab) {
        // With no open view this changes nothing, but listeners are still told.
        viewRef.updateAndGet { it?.copy(tab = tab) }
        fire()
        // loadNotes returns early when notes for this lesson are already loading or loaded.
        if (tab == TaskTab.NOTES) view?.let { loadNotes(it.task.assignmentId, it.task.lessonId) }

        // Telemetry is flushed before the hints are asked for again.
        if (tab == TaskTab.HINTS) {
            // Asks again only outside a session and only while revealing is not yet allowed. The
            // flush and the request share one pooled thread, so they run in that order.
            view?.takeIf { !it.inSession && it.hints?.canReveal != true }?.let { task ->
                ApplicationManager.getApplication().executeOnPooledThread {
                    TelemetryService.get(project).flushNow()
                    loadHints(task.task.assignmentId)
                }
            }
        }
    }

    fun selectTaskById(assignmentId: String) {
        // Ids that are not in the current tree are ignored.
        val task = tree?.tasks?.firstOrNull { it.assignmentId == assignmentId } ?: return
        selectTask(task)
    }

    fun checkLocal() = checks.checkLocal()

    fun submit() = checks.submit()

    fun handInSession(session: ActiveSession, onDone: (Boolean) -> Unit) {
        handIn.handIn(session, onDone)
    }

    /**
     * Turns a submission into the result view of the open task. It may run on any thread and works
     * from the view captured at its start.
     */
    internal fun showSubmission(s: SubmissionDto) {
        val v = view ?: return
        val r = s.result
        val manifest = v.manifest
        // A submission without a result gives no tests, so passed and total are both 0.
        val tests = r?.tests.orEmpty()

        val findings = r?.style?.findings.orEmpty().map {
            StyleFinding(file = it.file, line = it.line, rule = it.rule, message = it.message, severity = it.severity)
        }

        // With five tests of which three passed: passed=3, total=5, failed holds the two others
        // and passedNames the three names.
        val result = ResultView(
            verdict = s.verdict,
            score = s.score,
            attempt = s.attempt,
            submittedAt = s.submittedAt,
            testsPassed = tests.count { it.passed },
            testsTotal = tests.size,
            perfRatio = r?.perf?.ratio,
            perfOk = r?.perf?.ok,
            style = StyleView(parsed = r?.style?.parsed ?: false, findings = findings),
            // The server's description comes first, then the manifest's; hidden tests show no message.
            failed = tests.filter { !it.passed }.map { t ->
                TestView(
                    name = ResultBuilder.displayName(t.name),
                    hidden = t.hidden,
                    message = t.message.takeIf { !t.hidden },
                    description = t.description ?: manifest?.let { m -> ResultBuilder.description(m.testDescriptions, t.name) },
                )
            },
            passedNames = tests.filter { it.passed }.map { it.description ?: ResultBuilder.displayName(it.name) },
            teacherComment = s.teacherComment,
        )

        // Findings are stored under the task's module root, and only when the task has meta on
        // disk.
        layout?.readMeta(v.task.taskKey)?.let { meta ->
            StyleFindingsStore.get(project).set(layout!!.root.resolve(meta.modulePath), findings)
        }

        // Jumps to the result tab and clears the queued mark, since a result now exists.
        updateView(v.task.assignmentId) { it.copy(result = result, tab = TaskTab.RESULT, queued = false) }
        // Attempts and hints are reloaded because a new result can change both.
        loadAttempts(v.task.assignmentId)
        loadHints(v.task.assignmentId)
    }

    // ---------------------------------------------------------------- history ------------------------------------------

    /**
     * Opens one attempt from the list: its result and its code.
     */
    fun showAttempt(submissionId: String) {
        // The task is captured once, so every later update targets this assignment and is dropped
        // if the user moves to another task.
        val assignmentId = view?.task?.assignmentId ?: return
        // Shows a loading placeholder for the attempt code right away.
        updateView(assignmentId) { it.copy(attemptCode = AttemptCodeView(submissionId, loading = true, files = emptyList())) }

        // An ApiException from fetching the submission ends the job with an error notification,
        // and the placeholder is left loading.
        background(BrinerixBundle.message("attempts.loading")) { _ ->
            showSubmission(CodeTasksApi.get().submission(submissionId))

            // showSubmission switched to the result tab, so the attempts tab is put back here.
            updateView(assignmentId) { it.copy(tab = TaskTab.ATTEMPTS) }
            val files = try {
                CodeTasksApi.get().submissionFiles(submissionId)
            } catch (error: OfflineException) {
                // Offline failures are not turned into an empty file list. They leave the block.
                throw error
            } catch (failure: Throwable) {
                // The result is already shown; missing code is only logged.
                log.info("Brinerix: attempt code unavailable: ${failure.message}")
                emptyList()
            }
            updateView(assignmentId) { it.copy(attemptCode = AttemptCodeView(submissionId, loading = false, files = files)) }
        }
    }

    fun closeAttempt() {
        // Does nothing when no task is open.
        updateView(view?.task?.assignmentId ?: return) { it.copy(attemptCode = null) }
    }

    /** Restores the code of the shown attempt into the task. */
    fun restoreAttempt() {
        val v = view ?: return
        val code = v.attemptCode ?: return
        // Restores only attempt code that has finished loading and is not empty.
        if (code.loading || code.files.isEmpty()) return
        // Also refused outside an active course project and while another task operation holds the
        // busy flag.
        if (!isActiveCourseProject() || busy) return
        downloads.restoreAttempt(v.task, code.files)
    }

    internal fun loadAttempts(assignmentId: String) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // A failed request or a null answer leaves the attempts as they were.
            val attempts = runCatching { CodeTasksApi.get().submissions(assignmentId) }.getOrNull() ?: return@executeOnPooledThread

            updateView(assignmentId) { it.copy(attempts = attempts) }

            // Nothing shown yet: show the latest attempt.
            val current = view
            // Loads the first attempt only while no result is shown and no run is active. The
            // showSubmission it leads to calls loadAttempts again, but by then result is set, so
            // this branch does not repeat.
            if (current != null && current.result == null && attempts.isNotEmpty() && current.running == null) {
                runCatching { CodeTasksApi.get().submission(attempts.first().submissionId) }
                    .getOrNull()?.let { showSubmissionQuiet(it) }
            }
        }
    }

    /**
     * Shows a submission without taking the user away from the tab they had. No open view means
     * the description tab.
     */
    private fun showSubmissionQuiet(s: SubmissionDto) {
        val keepTab = view?.tab ?: TaskTab.DESCRIPTION
        showSubmission(s)
        // showSubmission already told listeners about the result tab, so the tab is reset and
        // listeners are told a second time.
        viewRef.updateAndGet { it?.copy(tab = keepTab) }
        fire()
    }

    // ---------------------------------------------------------------- hints --------------------------------------------

    /** Loads the hints; a failed request leaves them as they are. */
    internal fun loadHints(assignmentId: String) {
        ApplicationManager.getApplication().executeOnPooledThread {
            val hints = runCatching { CodeTasksApi.get().hints(assignmentId) }.getOrNull() ?: return@executeOnPooledThread
            // HintsView.from gets the in-session state of the view at the moment of the update,
            // not of the request.
            updateView(assignmentId) { cur -> cur.copy(hints = HintsView.from(hints, cur.inSession)) }
        }
    }

    /**
     * Rechecks the hints of the open task every minute while none can be revealed and no session runs.
     * A new schedule replaces the previous one.
     */
    private fun scheduleHintsRecheck(assignmentId: String) {
        // getAndSet installs the new future and cancels the previous one, so at most one recheck
        // is active.
        hintsRecheck.getAndSet(
            AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
                val v = view
                // The future keeps running after the user leaves the task or the project closes.
                // It just does nothing until it is replaced or dispose cancels it.
                if (project.isDisposed || v == null || v.task.assignmentId != assignmentId) return@scheduleWithFixedDelay
                // No request once revealing is allowed or a session runs.
                if (v.hints?.canReveal == true || v.inSession) return@scheduleWithFixedDelay

                runCatching { CodeTasksApi.get().hints(assignmentId) }.getOrNull()
                    ?.let { h -> updateView(assignmentId) { it.copy(hints = HintsView.from(h, it.inSession)) } }
            }, HINT_RECHECK_SECONDS, HINT_RECHECK_SECONDS, TimeUnit.SECONDS),
        )?.cancel(false)
    }

    fun revealHint() {
        val v = view ?: return
        // Revealing is refused in a session and unless the current hints allow it.
        if (v.inSession || v.hints?.canReveal != true) return
        val assignmentId = v.task.assignmentId
        background(BrinerixBundle.message("hints.revealing")) { _ ->
            TelemetryService.get(project).flushNow()
            // A refused reveal (4xx) falls back to the current hints.
            val fresh = try {
                CodeTasksApi.get().revealHint(assignmentId)
            } catch (error: ApiException) {
                // A 4xx answer that is not FeatureDisabledException falls back to a plain hints
                // fetch. For example, 409 reloads the hints, while 503 is rethrown and shown as an
                // error by background.
                if (error is FeatureDisabledException || error.status !in 400..499) throw error
                log.info("Brinerix: hint not available yet (${error.code})")
                CodeTasksApi.get().hints(assignmentId)
            }
            // Switches to the hints tab with whichever hints came back.
            updateView(assignmentId) { it.copy(hints = HintsView.from(fresh, it.inSession), tab = TaskTab.HINTS) }
        }
    }

    // ---------------------------------------------------------------- notes --------------------------------------------

    /** Loads the lesson notes once per lesson; a failed or blank answer shows none. */
    private fun loadNotes(assignmentId: String, lessonId: String) {
        val current = view?.notes
        // The check uses the lessonId alone, so a load that is in progress or has failed is not
        // restarted for the same lesson.
        if (current?.lessonId == lessonId) return // already loading or already loaded

        updateView(assignmentId) { it.copy(notes = NotesView(lessonId = lessonId, loading = true, markdown = null)) }

        ApplicationManager.getApplication().executeOnPooledThread {
            // Failures and blank text both become null, which shows no notes.
            val notes = runCatching { CodeTasksApi.get().lessonNotes(lessonId).notes }.getOrNull()?.takeIf { it.isNotBlank() }

            updateView(assignmentId) { it.copy(notes = NotesView(lessonId = lessonId, loading = false, markdown = notes)) }
        }
    }

    // ---------------------------------------------------------------- session ------------------------------------------

    /** The active timed session that contains this task, if any. */
    fun sessionOf(assignmentId: String): ActiveSession? =
        TimedSessions.get().active?.takeIf { assignmentId in it.assignmentIds }

    /**
     * Does this project belong to the session: by course when the session carries it, by its
     * assignment ids when it does not.
     */
    fun ownsSession(session: ActiveSession): Boolean {
        // Example: a session with courseId X matches exactly when the marker's course is X. A
        // session without a courseId matches when any of its assignment ids is in this tree.
        val m = marker ?: return false
        if (!isActiveCourseProject()) return false

        // A course id on the session decides on its own, whatever the tree holds.
        session.courseId?.let { return it == m.courseId }

        // No tree means the session cannot be matched by its tasks.
        val own = tree?.tasks?.map { it.assignmentId }?.toSet() ?: return false

        return session.assignmentIds.any { it in own }
    }

    // ---------------------------------------------------------------- signals ------------------------------------------

    /**
     * A pushed task refreshes the tree and notifies with a shortcut to the task;
     * a started session opens its first task.
     */
    private fun onSignal(signal: Signal) {
        // Signals are ignored outside an active course project.
        if (!isActiveCourseProject()) return

        when (signal) {
            is Signal.CodeTaskPushed -> refresh {
                val task = tree?.tasks?.firstOrNull { it.assignmentId == signal.assignmentId } ?: return@refresh
                pushedFromLesson.add(task.assignmentId)
                fire()
                // Without a name in the signal, the teacher's name is looked up by id.
                val name = signal.teacherName ?: signal.teacherId?.let { id ->
                    runCatching { CodeTasksApi.get().userName(id) }.getOrNull()
                }
                notifyPushed(task, name)
            }

            is Signal.CodeTaskSession -> if (signal.state == SessionState.STARTED) {
                // A started session first refreshes the tree, so its tasks can be found before
                // binding.
                refresh {
                    val task = bindSession(signal.sessionId, signal.assignmentIds) ?: return@refresh
                    // selectTask is moved to the UI thread, which shows the task window.
                    onUi { selectTask(task) }
                }
            } else {
                refresh()
            }

            else -> {}
        }
    }

    /**
     * The text names the task and its lesson's order when the lesson is known, and only the task
     * title otherwise.
     */
    private fun notifyPushed(task: TaskDto, teacherName: String?) {
        val lesson = tree?.lessons?.firstOrNull { it.lessonId == task.lessonId }

        // Both actions expire the notification. The open action selects the task, and the later
        // action does nothing else.
        NotificationGroupManager.getInstance().getNotificationGroup("Brinerix")
            .createNotification(
                BrinerixBundle.message("pushed.title", teacherName ?: BrinerixBundle.message("pushed.teacher")),
                lesson?.let { BrinerixBundle.message("pushed.text", task.title, it.order) } ?: task.title,
                NotificationType.INFORMATION,
            )
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("pushed.open")) { selectTask(task) })
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("pushed.later")) {})
            .notify(project)
    }

    /** Binds the session to the tasks and returns the first of them. */
    private fun bindSession(sessionId: String, assignmentIds: List<String>): TaskDto? {
        val m = marker ?: return null
        // Ids missing from the tree are dropped. The rest keep the session's order, so first is
        // the session's first known task.
        val tasks = assignmentIds.mapNotNull { id -> tree?.tasks?.firstOrNull { it.assignmentId == id } }
        if (tasks.isEmpty()) return null

        // Binds the session to this project's course with each assignment id mapped to its task
        // key.
        TimedSessions.get().bind(sessionId, m.courseId, tasks.associate { it.assignmentId to it.taskKey })

        // The first task in the session's order is returned for selection.
        return tasks.first()
    }

    /** Rebinds an already running session that belongs to this project. */
    private fun bindActiveSession() {
        // Only a session owned by this project is rebound, and rebinding repeats the binding done
        // at session start.
        val active = TimedSessions.get().active ?: return
        if (ownsSession(active)) bindSession(active.sessionId, active.assignmentIds)
    }

    /** Restores the timed sessions of exams still in progress. */
    private fun restoreExam() {
        // Needs both a marker and a loaded tree. The local tree copy keeps this loop on one tree
        // even if refresh replaces the field.
        val m = marker ?: return
        val tree = tree ?: return

        // Each exam in progress gets its timed session restored with the task keys of the tasks
        // carrying that exam key.
        tree.exams.filter { it.status == ExamStatus.IN_PROGRESS }.forEach { exam ->
            TimedSessions.get().restoreExam(
                m.courseId, exam,
                tree.tasks.filter { it.examKey == exam.examKey }
                    .associate { it.assignmentId to it.taskKey },
            )
        }
    }

    /** Starts the exam on the server, then its timed session, and opens its first task. */
    fun startExam(exam: ExamDto) {
        // Only for an active course project with a marker. Other cases return silently.
        val m = marker ?: return
        if (!isActiveCourseProject()) return

        background(BrinerixBundle.message("exam.starting", exam.title)) { _ ->
            val session = try {
                // A network call inside the background task, whose ApiException handler covers
                // anything rethrown from here.
                CodeTasksApi.get().startExam(m.courseId, exam.examKey)
            } catch (error: ApiException) {
                // A refused start is reported and the tree refreshed; a disabled feature is passed on.
                if (error is FeatureDisabledException) throw error

                log.info("Brinerix: exam start refused (${error.code})")

                notifyError(ApiErrors.text(error))

                // After a refused start the tree is refreshed so it shows the exam's current
                // state.
                refresh()

                // Nothing is started locally when the server refuses.
                return@background
            }

            // Without a start time from the server, the server clock is used.
            TimedSessions.get().start(
                ActiveSession(
                    sessionId = session.sessionId,
                    kind = SessionKind.EXAM,
                    assignmentIds = session.assignmentIds,
                    startedAt = session.startedAt ?: ServerClock.serverNow().toString(),
                    deadline = session.deadline,
                    lessonId = exam.lessonId,
                    examKey = exam.examKey,
                    courseId = m.courseId,
                ),
            )

            // The session starts locally before the refresh, so bindActiveSession inside the
            // refresh may bind it already. The callback binds it again and selects the first known
            // task.
            refresh {
                val first = bindSession(session.sessionId, session.assignmentIds) ?: return@refresh
                onUi { selectTask(first) }
            }
        }
    }

    // ---------------------------------------------------------------- UI plumbing --------------------------------------

    internal fun acquireBusy(): Boolean =
        if (busyFlag.compareAndSet(false, true)) { fire(); true } else false

    /**
     * Clears the flag without checking who holds it, so only a caller whose acquireBusy returned
     * true should call this.
     */
    internal fun releaseBusy() { busyFlag.set(false); fire() }

    /**
     * Changes the view only if it still shows the given task. This keeps late background results
     * from landing on a task opened later.
     */
    internal fun updateView(assignmentId: String, change: (TaskView) -> TaskView) {
        // updateAndGet may call the lambda more than once under contention, so change should only
        // compute a copy and have no side effects.
        var changed = false
        viewRef.updateAndGet { current ->
            // Only the view of the same task is changed; otherwise the user has moved on.
            if (current?.task?.assignmentId != assignmentId) {
                current
            } else {
                changed = true
                change(current)
            }
        }
        // Listeners are told only when the task matched.
        if (changed) fire()
    }

    /** Runs [block] as a background task, started from the UI thread. */
    internal fun background(title: String, block: (ProgressIndicator) -> Unit) {
        // Task.Backgroundable is started on the UI thread through onUi, is cancellable, and runs
        // block on a background thread with its indicator.
        onUi { ProgressManager.getInstance().run(CourseSessionBackgroundTask(title, block, this, project)) }
    }

    private fun onUi(block: () -> Unit) {
        // ModalityState.any() runs the block even while a modal dialog is open. A project disposed
        // meanwhile skips it.
        ApplicationManager.getApplication().invokeLater(
            { if (!project.isDisposed) block() },
            ModalityState.any(),
        )
    }

    internal fun notifyError(text: String) = notify(text, NotificationType.ERROR)
    internal fun notifyInfo(text: String) = notify(text, NotificationType.INFORMATION)

    /**
     * Every message goes to the "Brinerix" notification group of this project.
     */
    private fun notify(text: String, type: NotificationType) {
        NotificationGroupManager.getInstance().getNotificationGroup("Brinerix")
            .createNotification(text, type).notify(project)
    }

    fun interface Listener { fun changed() }

    /**
     * syncPublisher calls listeners on the calling thread, which is often a pooled one, so
     * listeners must cope with any thread.
     */
    internal fun fire() {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(TOPIC).changed()
    }

    /**
     * Only the hints recheck is cancelled here. The bus connections and the outbox sweep are tied
     * to this Disposable in init.
     */
    override fun dispose() {
        hintsRecheck.getAndSet(null)?.cancel(false)
    }

    companion object {
        /** Project-level topic that announces changes of the session state. */
        @JvmField
        @Topic.ProjectLevel
        val TOPIC: Topic<Listener> = Topic.create("Brinerix course session", Listener::class.java)

        /** How often to ask about a hint that has not opened yet. */
        private const val HINT_RECHECK_SECONDS = 60L

        /**
         * One instance per project, created by the platform's service container.
         */
        fun get(project: Project): CourseSession = project.service()

        /**
         * The when covers every Verdict, so a new verdict value fails to compile until it is given
         * a text.
         */
        fun verdictText(verdict: Verdict): String = when (verdict) {
            Verdict.PASSED -> BrinerixBundle.message("verdict.passed")
            Verdict.NEEDS_FIX -> BrinerixBundle.message("verdict.fix")
            Verdict.IN_REVIEW -> BrinerixBundle.message("verdict.review")
            Verdict.FAILED -> BrinerixBundle.message("verdict.failed")
        }
    }
}
