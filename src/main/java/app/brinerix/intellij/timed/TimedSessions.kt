/*
 * Keeps one timed coding session in step across realtime signals, the server's open-session list,
 * a stored file and the IDE. Nearly every change goes through the TimedSessionController on a
 * one-thread worker, so updates apply in the order they were queued. A once-per-second ticker
 * drives controller.tick while a session is active, and fireTick publishes the session and
 * countdown over TOPIC on the EDT. The controller calls back into handOver, warn, announce and
 * save. Finishing an exam takes two steps: first the hand-in through the owning CourseSession,
 * then a server finish request that is held in finishRequested until the outbox has nothing left
 * for that session.
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiErrors
import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.check.Outbox
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.realtime.RealtimeListener
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.realtime.SessionState
import app.brinerix.intellij.realtime.Signal
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.util.brinerixJson

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.Topic

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.serialization.Serializable

@Service(Service.Level.APP)
class TimedSessions : Disposable {
    private val log = Logger.getInstance(TimedSessions::class.java)
    /**
     * Receives the controller's active session and countdown on the EDT after every change, and
     * every second while the ticker runs.
     */
    fun interface Listener { fun tick(session: ActiveSession?, countdown: Countdown?) }

    /**
     * Lives under the IDE system path, so it survives restarts; it holds at most one session and
     * is deleted when the controller saves null.
     */
    private val file = Path.of(PathManager.getSystemPath(), "brinerix", "active-session.json")
    /**
     * Ids whose finish was requested but not yet sent; outboxDelivered reads it off the worker,
     * and only the caller whose remove() returns true sends the finish, so it goes out once.
     */
    private val finishRequested = ConcurrentHashMap.newKeySet<String>()
    private var ticker: ScheduledFuture<*>? = null
    /** The session last published as started; read and written on the EDT only. */
    private var announced: ActiveSession? = null
    /**
     * Bounded to one thread, so tasks passed to execute run one at a time in submission order,
     * serializing signals, refreshes and user actions against the controller.
     */
    private val worker = AppExecutorUtil.createBoundedApplicationPoolExecutor("Brinerix timed session", 1)

    val controller = TimedSessionController(
        Instant::now,
        { ServerClock.offsetMillis }, this::save, this::warn, this::handOver,
        openSessions = {
            runCatching {
                // The fetch runs on the app pool and is waited on for at most
                // OPEN_LIST_WAIT_SECONDS; a timeout or failure gives the controller null instead
                // of a list.
                CompletableFuture.supplyAsync({ CodeTasksApi.get().openSessions() }, AppExecutorUtil.getAppExecutorService())
                    .get(OPEN_LIST_WAIT_SECONDS, TimeUnit.SECONDS)
            }.getOrNull()
        },
        announce = this::announce,
    )

    val active: ActiveSession? get() = controller.active

    init {
        // Both connections are tied to this Disposable, so they are dropped on dispose.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(RealtimeListener.TOPIC, object : RealtimeListener {
                override fun signal(signal: Signal) {
                    // Only code-task session signals matter here; queuing them on the worker keeps
                    // them ordered with the other state changes.
                    if (signal is Signal.CodeTaskSession) worker.execute { onSession(signal) }
                }

                override fun resync() {
                    refreshOpen()
                }
            })
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(BrinerixEvents.TOPIC, object : BrinerixEvents {
                override fun authChanged() {
                    // load only accepts a stored session that matches the current user and tenant,
                    // so it is retried when the account changes before reconciling with the
                    // server.
                    restoreStored()
                    refreshOpen()
                }
            })
        restoreStored()
        refreshOpen()
    }

    private fun refreshOpen() = worker.execute {
        // When signed out, or when the fetch fails, the current state is left untouched rather
        // than cleared.
        if (!AuthService.get().isSignedIn) return@execute
        val open = runCatching { CodeTasksApi.get().openSessions() }.getOrNull() ?: return@execute
        controller.reconcile(open)
        // Reconcile may have set an active session; startTicker returns at once if a ticker is
        // already running.
        if (controller.active != null) startTicker()
        fireTick()
    }

    private fun restoreStored() {
        // A cheap check before queuing; it is repeated inside the task because a signal queued
        // earlier may have started a session by then.
        if (controller.active != null || !Files.exists(file)) return
        worker.execute {
            val stored = load() ?: return@execute
            if (controller.active != null) return@execute // live state wins over the stored one
            startNow(stored)
        }
    }

    private fun onSession(s: Signal.CodeTaskSession) {
        val at = Instant.now()
        // The parsed server time is passed to ServerClock with the local receive instant; a
        // malformed value is ignored.
        s.serverTime?.let { runCatching { ServerClock.observe(Instant.parse(it), at, at) } }
        when (s.state) {
            // The start time falls back from the signal's value to the running session's own start
            // (same id), then to the current server time, so a repeated STARTED keeps the original
            // start.
            SessionState.STARTED ->
                startNow(
                    ActiveSession(
                        s.sessionId,
                        s.kind,
                        s.assignmentIds,
                        s.startedAt ?: controller.active?.takeIf { it.sessionId == s.sessionId }?.startedAt
                        ?: ServerClock.serverNow(at).toString(),
                        s.deadline, s.lessonId, s.examKey, s.courseId,
                    ),
                )

            SessionState.EXTENDED -> controller.extend(s.sessionId, s.deadline)
            // Ends at the earlier of deadline and server now; an unparsable deadline becomes
            // Instant.MAX, so now wins. With a 10:00 deadline and a server now of 10:02, the end
            // is 10:00.
            SessionState.ENDED ->
                controller.end(
                    s.sessionId,
                    minOf(runCatching { Instant.parse(s.deadline) }.getOrDefault(Instant.MAX), ServerClock.serverNow(at)),
                )
        }
        fireTick()
    }

    fun start(session: ActiveSession) = worker.execute { startNow(session) }

    /**
     * Runs only on the worker; the public entry is start.
     */
    private fun startNow(session: ActiveSession) {
        controller.start(session)
        startTicker()
        fireTick()
    }

    // Restores a running exam: binds it when the session is already active without a start
    // time from the server, otherwise (re)starts it with the given course and task map.
    fun restoreExam(
        courseId: String,
        exam: ExamDto,
        tasks: Map<String, String>,
    ) {
        // Only an in-progress exam with both a session id and a deadline can be restored.
        if (exam.status != ExamStatus.IN_PROGRESS || exam.sessionId == null || exam.deadline == null) return
        worker.execute {
            val same = controller.active?.takeIf { it.sessionId == exam.sessionId }
            // With the same session already running and no server start time, only course and
            // tasks are attached, so the controller keeps its own start.
            if (same != null && exam.startedAt == null) {
                controller.bind(exam.sessionId, courseId, tasks)
                fireTick()
                return@execute
            }
            // Without a server start, the start is the deadline minus the time limit: a 12:00
            // deadline with a 90-minute limit gives 10:30.
            startNow(
                ActiveSession(
                    exam.sessionId, SessionKind.EXAM,
                    same?.assignmentIds ?: tasks.keys.toList(),
                    exam.startedAt ?: Instant.parse(exam.deadline).minusSeconds(exam.timeLimitMinutes * 60L).toString(),
                    exam.deadline, exam.lessonId, exam.examKey, courseId, tasks,
                ),
            )
        }
    }

    fun bind(sessionId: String, courseId: String, tasks: Map<String, String>) = worker.execute {
        controller.bind(sessionId, courseId, tasks)
        fireTick()
    }

    /** Hands in the running exam and requests the server-side finish. */
    fun finishExam() = worker.execute {
        val s = controller.active ?: return@execute
        if (s.kind != SessionKind.EXAM) return@execute
        // A session that was already handed in.
        if (s.handedIn) {
            // A repeated hand-in: the finish is requested either way; when nothing is left
            // in the outbox for this session, it is sent right away.
            finishRequested += s.sessionId
            // When handInAgain returns true, only the tick is fired; the id stays in
            // finishRequested, so handedIn or outboxDelivered sends the finish later.
            if (controller.handInAgain(s.sessionId)) fireTick()
            else {
                val allSent = Outbox.get().items().none { it.sessionId == s.sessionId }
                // remove() guards against handedIn() having already sent the finish request.
                if (allSent && finishRequested.remove(s.sessionId)) finishOnServer(s.sessionId)
                controller.done(s.sessionId, true)
                fireTick()
            }
            return@execute
        }
        // Recorded before end so the handedIn callback for this session finds the request; a
        // session that is already submitted is not ended again.
        finishRequested += s.sessionId
        if (!s.submitted) controller.end(s.sessionId)
        fireTick()
    }

    fun handedIn(sessionId: String, allSent: Boolean, freeze: Int) = worker.execute {
        // Runs on the worker, so the check sees the state left by earlier queued tasks.
        val active = controller.active
        // A redundant callback for an older attempt must not freeze a live re-hand-in:
        // the freeze count identifies the attempt the state was computed from.
        if (active != null && active.sessionId == sessionId && (!active.submitted || active.freeze != freeze)) return@execute
        // Once everything is delivered, the pending finish request is sent from here.
        val awaitingRetry = !allSent && Outbox.get().items().any { it.sessionId == sessionId }
        // Read before the remove below, so done still learns the finish was requested even when it
        // is sent here.
        val requested = sessionId in finishRequested
        if (!awaitingRetry && finishRequested.remove(sessionId)) finishOnServer(sessionId)
        controller.done(sessionId, endNow = requested, freeze = freeze)
        fireTick()
    }

    /** Sends the finish requests whose deliveries have all landed. */
    fun outboxDelivered(stillQueued: Set<String>) {
        // Runs on the caller's thread over a copy of the set; the active session is skipped,
        // because its finish is sent through handedIn.
        for (id in finishRequested.toList()) {
            if (id !in stillQueued && active?.sessionId != id && finishRequested.remove(id)) finishOnServer(id)
        }
    }

    private fun finishOnServer(sessionId: String) {
        // Runs on a pooled thread, so the network call never blocks the worker; a failure logs and
        // shows a notification whose retry action calls this again.
        ApplicationManager.getApplication().executeOnPooledThread {
            runCatching { CodeTasksApi.get().finishSession(sessionId) }.onFailure { e ->
                log.warn("Brinerix: finishing session $sessionId failed", e)
                // A server error code gets its own text only when the bundle has an error.<code>
                // entry; otherwise the generic finish message is used.
                val code = (e as? ApiException)?.code?.takeIf { BrinerixBundle.containsKey("error.$it") }
                val text = code?.let { ApiErrors.text(it) } ?: BrinerixBundle.message("exam.finish.failed")
                val note = NotificationGroupManager.getInstance()
                    .getNotificationGroup("Brinerix")
                    .createNotification(text, NotificationType.ERROR)
                note.addAction(
                    NotificationAction.createSimpleExpiring(
                        BrinerixBundle.message(
                            "exam.finish.retry",
                        ),
                    ) { finishOnServer(sessionId) },
                )
                note.notify(
                    ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed },
                )
            }
        }
    }

    /**
     * Returns false when no open project's CourseSession owns the session; the callback carries
     * the freeze value captured at hand-over time.
     */
    private fun handOver(session: ActiveSession): Boolean {
        val owner = ProjectManager.getInstance().openProjects.asSequence()
            .filterNot { it.isDisposed }.map { CourseSession.get(it) }.firstOrNull { it.ownsSession(session) }
            ?: return false
        owner.handInSession(session) { allSent -> handedIn(session.sessionId, allSent, session.freeze) }
        return true
    }

    private fun warn(session: ActiveSession) = notify(session, BrinerixBundle.message("timer.warn.30s"))

    /**
     * Rounds the remaining milliseconds up to whole seconds: 1500 gives 2, 1000 gives 1 and 1
     * gives 1.
     */
    private fun announce(session: ActiveSession, left: Duration) =
        notify(session, BrinerixBundle.message("timer.freeze.soon", (left.toMillis() + 999) / 1000))

    private fun notify(session: ActiveSession, text: String) {
        // With no owning project the notification is shown without one.
        val project = ProjectManager.getInstance().openProjects
            .firstOrNull { !it.isDisposed && CourseSession.get(it).ownsSession(session) }
        NotificationGroupManager.getInstance().getNotificationGroup("Brinerix")
            .createNotification(text, NotificationType.WARNING).notify(project)
    }

    @Synchronized
    private fun startTicker() {
        // Keeps a single ticker alive.
        if (ticker != null) return
        // The first run is immediate, each next run starts one second after the previous ends, and
        // the ticker stops itself once no session is active. That check holds this lock, so a
        // session started meanwhile either keeps this ticker or finds it gone and starts another.
        ticker = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
            controller.tick()
            fireTick()
            synchronized(this) { if (controller.active == null) stopTicker() }
        }, 0, 1, TimeUnit.SECONDS)
    }

    @Synchronized
    private fun stopTicker() {
        // cancel(false) lets a tick that is already running finish.
        ticker?.cancel(false)
        ticker = null
    }

    private fun fireTick() {
        // ModalityState.any lets listeners update while modal dialogs are open; the session and
        // countdown are read at delivery time, not at call time.
        ApplicationManager.getApplication().invokeLater({
            val active = controller.active
            // A change of the active session id is published as the old one finishing and the new one starting.
            if (announced?.sessionId != active?.sessionId) {
                val events = ApplicationManager.getApplication().messageBus.syncPublisher(BrinerixEvents.TOPIC)
                announced?.let { events.sessionFinished(it) }
                active?.let { events.sessionStarted(it) }
                announced = active
            }
            ApplicationManager.getApplication().messageBus
                .syncPublisher(TOPIC).tick(active, controller.countdown())
        }, ModalityState.any())
    }

    private fun save(session: ActiveSession?) {
        runCatching {
            if (session == null) {
                Files.deleteIfExists(file)
                // save is inline-called through runCatching, so this returns from save after the
                // file is deleted.
                return
            }
            val auth = AuthService.get()
            // A missing user or tenant is stored as an empty string.
            val data = Stored(auth.account?.userId.orEmpty(), auth.tenantId.orEmpty(), session)
            Files.createDirectories(file.parent)
            Files.writeString(file, brinerixJson.encodeToString(Stored.serializer(), data))
        }.onFailure { log.warn("Brinerix: saving the active session failed", it) }
    }
    private fun load(): ActiveSession? = runCatching {
        if (!Files.exists(file)) return null
        val data = brinerixJson.decodeFromString(Stored.serializer(), Files.readString(file))
        val auth = AuthService.get()
        // A session stored for another user or tenant is ignored, and an unreadable file also
        // gives null.
        data.session.takeIf { data.userId == auth.account?.userId && data.tenantId == auth.tenantId }
    }.getOrNull()

    override fun dispose() {
        // Stops the ticker and shuts down the worker once the message bus connections are
        // released.
        stopTicker()
        worker.shutdown()
    }

    @Serializable
    private data class Stored(val userId: String, val tenantId: String, val session: ActiveSession)

    companion object {
        // How long the controller waits for the open-session list before giving up.
        private const val OPEN_LIST_WAIT_SECONDS = 3L

        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<Listener> = Topic.create("Brinerix timed session", Listener::class.java)
        fun get(): TimedSessions = service()
    }
}
