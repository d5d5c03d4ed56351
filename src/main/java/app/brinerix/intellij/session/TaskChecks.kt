/*
 * Runs a course task's local test check, a full graded submission and the replay of queued
 * submissions, all against the shared CourseSession state. Each entry point returns quietly when
 * the session lacks a view, layout or adapter. It then takes the session's busy flag, does the
 * work in s.background, and releases the flag in a finally block. submit and flushOutbox both go
 * through deliver, which hands SubmissionSender a producer that runs the full check and then
 * routes Sent, Rejected and Queued outcomes to the view and to notifications.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiErrors
import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.TaskManifest
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.check.CheckResult
import app.brinerix.intellij.check.CheckStep
import app.brinerix.intellij.check.Outbox
import app.brinerix.intellij.check.OutboxStore
import app.brinerix.intellij.check.ResultBuilder
import app.brinerix.intellij.check.SubmissionSender
import app.brinerix.intellij.check.SubmitPipeline
import app.brinerix.intellij.check.UnsavedDocuments
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.timed.TimedSessions
import app.brinerix.intellij.util.Zips

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator

import java.nio.file.Path
import java.time.Instant

/** Runs local checks, full submissions and the outbox flush for a course session. */
class TaskChecks(private val s: CourseSession) {
    /**
     * Used only to log refused submissions together with their error.
     */
    private val log = Logger.getInstance(TaskChecks::class.java)

    fun checkLocal() {
        val view = s.view ?: return
        val layout = s.layout ?: return
        val adapter = s.adapter ?: return
        if (!s.isActiveCourseProject()) return

        // Meta and manifest are read before acquireBusy, so a missing file returns without ever
        // holding the busy flag.
        val meta = layout.readMeta(view.task.taskKey) ?: return
        val manifest = layout.readManifest(view.task.taskKey) ?: return

        // A false result means another check or flush holds the flag, and the view is left
        // untouched.
        if (!s.acquireBusy()) return
        s.updateView(view.task.assignmentId) {

            // The attempt shown is the stored count plus one, so a task with 2 attempts displays
            // attempt 3.
            it.copy(tab = TaskTab.RESULT, running = RunningView(full = false, attempt = view.task.attempts + 1, step = CheckStep.TESTS), error = null)
        }

        s.background(BrinerixBundle.message("check.local.running")) { indicator ->
            try {
                // Open editor documents under the module are saved before the pipeline runs, so
                // the tests see the editor's contents.
                val module = layout.root.resolve(meta.modulePath).also { UnsavedDocuments.save(it) }
                val (run, outcomes) = SubmitPipeline(adapter, layout)
                    .checkLocal(s.project, view.task.taskKey, meta.modulePath, manifest, indicator)
                // With 5 outcomes of which 4 pass, this gives 4 of 5, and failing holds a single
                // TestView.
                val passed = outcomes.count { it.passed }
                val total = outcomes.size
                val atMillis = System.currentTimeMillis()
                val failing = outcomes.filterNot { it.passed }.map { o ->
                    TestView(ResultBuilder.displayName(o.name), false, o.message, ResultBuilder.description(manifest.testDescriptions, o.name))
                }
                val styleView = StyleView(run.style.parsed, run.style.findings)
                val local = LocalView(passed, total, atMillis, failing, styleView)
                // Findings are stored per module path and replace any earlier set for that module.
                StyleFindingsStore.get(s.project).set(module, run.style.findings)
                TelemetryService.get(s.project).localRun(view.task.assignmentId, local.passed, local.total, run.compiled)
                s.updateView(view.task.assignmentId) {

                    it.copy(tab = TaskTab.RESULT, running = null, local = local)
                }
                // Telemetry is flushed and hints are loaded when any test failed or compilation
                // failed, so 5 of 5 passing without compiling still loads hints.
                if (local.passed < local.total || !run.compiled) {

                    TelemetryService.get(s.project).flushNow()
                    s.loadHints(view.task.assignmentId)
                }
            } finally {
                // The finally block releases the flag and clears running even when the pipeline
                // throws, so the view never stays stuck in a running state.
                s.releaseBusy()
                s.updateView(view.task.assignmentId) {

                    it.copy(running = null)
                }
            }
        }
    }

    fun submit() {
        val view = s.view ?: return
        val layout = s.layout ?: return
        val adapter = s.adapter ?: return
        val account = AuthService.get().account ?: return
        val tenant = AuthService.get().tenantId ?: return
        if (!s.isActiveCourseProject()) return
        val meta = layout.readMeta(view.task.taskKey) ?: return
        val manifest = layout.readManifest(view.task.taskKey) ?: return
        if (!s.acquireBusy()) return
        // The attempt is computed once and reused by the step callback if it has to rebuild
        // RunningView.
        val attempt = view.task.attempts + 1
        // Marks the run as perf-weighted from the manifest until the armed check in deliver
        // decides.
        val withPerf = manifest.weights.perf > 0
        s.updateView(view.task.assignmentId) {

            it.copy(tab = TaskTab.RESULT, running = RunningView(full = true, attempt = attempt,
                step = CheckStep.COMPILE, perf = withPerf), error = null)
        }

        s.background(BrinerixBundle.message("check.full.running")) { indicator ->
            try {
                val pipeline = SubmitPipeline(adapter, layout)
                // The snapshot time is taken before the snapshot is built and stored as an ISO
                // string, which deliver parses back.
                val snapAt = Instant.now()
                val snapshot = pipeline.snapshot(meta.modulePath, UnsavedDocuments.under(layout.root.resolve(meta.modulePath)))
                TelemetryService.get(s.project).submitted(view.task.assignmentId, meta.modulePath)

                // The item holds everything needed to replay delivery later from the outbox
                // without the current view; sessionId is null when no timed session exists.
                val item = OutboxStore.Item(
                    id = Outbox.newId(),
                    userId = account.userId,
                    tenant = tenant,
                    assignmentId = view.task.assignmentId,
                    taskKey = view.task.taskKey,
                    projectDir = layout.root.toString(),
                    modulePath = meta.modulePath,
                    snapshotAt = snapAt.toString(),
                    sessionId = s.sessionOf(view.task.assignmentId)?.sessionId,
                )
                // If running was already cleared, the step callback recreates a full-check
                // RunningView rather than dropping the step.
                val outcome = deliver(pipeline, manifest, item, snapshot, indicator, true) { step -> s.updateView(view.task.assignmentId) { v -> val r = v.running; v.copy(running = r?.copy(step = step) ?: RunningView(true, attempt, step, withPerf)) } }
                // A queued submission keeps queued set so the view shows it is waiting.
                if (outcome is SubmissionSender.Outcome.Queued)
                    s.updateView(view.task.assignmentId) { v: TaskView -> v.copy(queued = true) }
            } finally {
                s.releaseBusy()
                s.updateView(view.task.assignmentId) {
                    it.copy(running = null)
                }
            }
            // Runs after the finally block, so the busy flag is already released, and only when
            // nothing was thrown.
            s.refresh()
        }
    }

    /**
     * live selects submitNow over the sender's ordinary deliver; the outcome is returned so that
     * callers can decide whether to continue.
     */
    fun deliver(pipeline: SubmitPipeline, manifest: TaskManifest, item: OutboxStore.Item, snapshot: ByteArray, indicator: ProgressIndicator, live: Boolean = false, onStep: (CheckStep) -> Unit): SubmissionSender.Outcome {
        // Version falls back from the manifest to the course package version.
        val packageVersion = manifest.version ?: s.course?.packageVersion ?: ""
        val sender = SubmissionSender(CodeTasksApi.get(), Outbox.get())
        // The sender calls this with the armed check: it updates perf from whether the
        // check carries perf, runs the full check on the stored snapshot, then signals SEND.
        val produce: (CheckDto) -> CheckResult = { armedCheck ->
            s.updateView(item.assignmentId) { v: TaskView -> val r = v.running; v.copy(running = r?.copy(perf = armedCheck.perf != null)) }

            val result = pipeline.fullCheck(s.project, item.taskKey, item.modulePath, manifest, snapshot,
                Instant.parse(item.snapshotAt), armedCheck, packageVersion, indicator, onStep)

            onStep(CheckStep.SEND)
            result
        }
        val outcome = if (live) sender.submitNow(item, snapshot, produce) else sender.deliver(item, snapshot, produce)
        when (outcome) {
            is SubmissionSender.Outcome.Sent -> {
                // The timed session receives the snapshot's content hash, and the submission is
                // shown only if the same assignment is still on screen.
                item.sessionId?.let { sid -> TimedSessions.get().controller.handedInCode(sid, item.assignmentId, Zips.contentHash(snapshot)) }
                if (s.view?.task?.assignmentId == item.assignmentId) s.showSubmission(outcome.submission)
            }
            is SubmissionSender.Outcome.Rejected -> {

                // A refusal clears queued, records the message on the view, and names the
                // task by its title from the tree, or by its taskKey when the tree has no match.
                log.warn("Brinerix submission refused", outcome.error)
                val message = ApiErrors.text(outcome.error)
                s.updateView(item.assignmentId) { v: TaskView -> v.copy(queued = false, error = message) }
                s.notifyError(BrinerixBundle.message("outbox.refused", s.tree?.tasks?.firstOrNull { it.assignmentId == item.assignmentId }?.title
                    ?: item.taskKey, message))
            }
            is SubmissionSender.Outcome.Queued -> { }
        }
        return outcome
    }

    fun pending(): List<OutboxStore.Item> {
        val layout = s.layout ?: return emptyList()
        val account = AuthService.get().account ?: return emptyList()
        val user = account.userId ?: return emptyList()
        // projectDir was stored with toString, so it is turned back into a Path to compare with
        // the layout root.
        return Outbox.get().items().filter { it.userId == user && Path.of(it.projectDir) == layout.root }
    }

    fun flushOutbox() {
        val layout = s.layout ?: return
        val adapter = s.adapter ?: return
        // Pending is checked before acquiring the flag, so an empty outbox never takes it; the
        // list is read again inside the task.
        if (pending().isEmpty() || !s.acquireBusy()) return
        s.background(BrinerixBundle.message("outbox.sending")) { indicator ->
            try {
                for (item in pending()) {
                    // Items whose manifest or snapshot cannot be read are skipped and stay in the
                    // outbox.
                    val manifest = layout.readManifest(item.taskKey) ?: continue
                    val snapshot = Outbox.get().snapshot(item.id) ?: continue
                    val outcome = deliver(SubmitPipeline(adapter, layout), manifest, item, snapshot, indicator,
                        onStep = { _ -> })
                    // The first Queued outcome stops the loop and leaves the remaining items for a
                    // later flush.
                    if (outcome is SubmissionSender.Outcome.Queued) break
                }
            } finally {
                s.releaseBusy()
            }
            // Timed sessions are told which session ids still have items in the outbox.
            TimedSessions.get().outboxDelivered(Outbox.get().items().mapNotNull { it.sessionId }.toSet())
            s.reloadTree()
        }
    }
}
