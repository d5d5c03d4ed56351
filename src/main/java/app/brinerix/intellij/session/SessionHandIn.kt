/*
 * Hands in every task of a timed session. handIn resolves each assignment to a task key and keeps
 * the tasks whose files are ready, then hands snapshot, check-and-send, direct-send,
 * already-handed and still-holding callbacks to SessionAutoSubmit, which returns how each task was
 * handled. The deliver and sendSnapshotOnly callbacks record successful sends in a shared set. A
 * guard set keyed by session and freeze blocks overlapping runs, and onDone is called exactly once,
 * either at once or from the background finally block.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.check.CheckResult
import app.brinerix.intellij.check.CheckStep
import app.brinerix.intellij.check.Outbox
import app.brinerix.intellij.check.OutboxStore
import app.brinerix.intellij.check.StyleOutcome
import app.brinerix.intellij.check.SubmissionSender
import app.brinerix.intellij.check.SubmitPipeline
import app.brinerix.intellij.check.UnsavedDocuments
import app.brinerix.intellij.project.CourseLayout
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.timed.ActiveSession
import app.brinerix.intellij.timed.ServerClock
import app.brinerix.intellij.timed.SessionAutoSubmit
import app.brinerix.intellij.timed.TimedSessions
import app.brinerix.intellij.util.Zips

import com.intellij.openapi.progress.EmptyProgressIndicator

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Executes session hand-in. Sending is cancelled inside [TaskChecks.deliver] at the send step
 * once the controller no longer sends this frozen session.
 */
class SessionHandIn(
    private val s: CourseSession,
    private val checks: TaskChecks,
) {
    /**
     * Holds the sessionId#freeze keys of hand-ins in progress; a second call with the same key
     * gets onDone(false) until the first run's finally block removes it.
     */
    private val handingIn = ConcurrentHashMap.newKeySet<String>()

    fun handIn(session: ActiveSession, onDone: (Boolean) -> Unit) {
        val layout = s.layout; val adapter = s.adapter
        val account = AuthService.get().account; val tenant = AuthService.get().tenantId
        // For example, session "s1" at freeze 2 gives "s1#2", so a later freeze of the same
        // session is not blocked by an earlier run.
        val sessionKey = "${session.sessionId}#${session.freeze}"
        // add comes last in the chain, so a key is registered only when every prerequisite is
        // present; an early return never leaves a key behind that no finally block would remove.
        if (layout == null || adapter == null || account == null || tenant == null || !handingIn.add(sessionKey)) {
            onDone(false); return
        }
        // The session's own task map wins over the course tree; assignments found in neither are
        // dropped and never count against the result.
        val tasks = session.assignmentIds.mapNotNull { assignmentId ->
            (session.tasks[assignmentId]
                ?: s.tree?.tasks?.firstOrNull { it.assignmentId == assignmentId }?.taskKey)
                ?.let { SessionTask(assignmentId, it) }
        }
        // Filled by both the deliver and sendSnapshotOnly callbacks; a concurrent set lets them add
        // without extra locking.
        val sent = ConcurrentHashMap.newKeySet<String>()
        val timed = TimedSessions.get().controller
        // Stays false if anything throws before the final check, so a failed run reports false to
        // onDone.
        var allSent = false
        var how: Map<SessionTask, SessionAutoSubmit.How> = emptyMap()
        s.background(BrinerixBundle.message("session.handing.in")) {
            try {
                // The non-null assertions on readMeta and readManifest further down depend on this
                // filter.
                val ready = tasks.filter {
                    layout.isDownloaded(it.taskKey) &&
                        layout.readMeta(it.taskKey) != null &&
                        layout.readManifest(it.taskKey) != null
                }
                val pipeline = SubmitPipeline(adapter, layout)
                // Only ready tasks are reported, mapped from assignment id to module path, before
                // any send.
                TelemetryService.get(s.project).submitted(ready.associate {
                    it.assignmentId to layout.readMeta(it.taskKey)!!.modulePath
                })

                // ~25 sek po deadline (skew-adjusted)
                fun freezeAt(): Instant {
                    // Uses the controller's active session only when both sessionId and freeze
                    // match, so a deadline updated there takes effect; freezeAt is passed by
                    // reference and read again on each call.
                    val deadline = (timed.active?.let {
                        if (it.sessionId == session.sessionId && it.freeze == session.freeze) it else null
                    } ?: session).deadlineInstant
                    // Example: deadline 12:00:00 with an offset of 2000 ms gives 12:00:25 minus 2
                    // s, which is 12:00:23.
                    return deadline.plusSeconds(GRACE_SECONDS - UPLOAD_MARGIN_SECONDS).minusMillis(ServerClock.offsetMillis)
                }

                // Progress indikátor zde logikou nečteme, jen ho zrušíme z onCancel.
                val snapshotTask: (SessionTask) -> Pair<ByteArray, Instant> = { t ->
                    val meta = layout.readMeta(t.taskKey)!!
                    pipeline.snapshot(meta.modulePath, UnsavedDocuments.under(layout.root.resolve(meta.modulePath))) to Instant.now()
                }
                // Runs the full check pipeline. Any outcome other than Rejected returns true, yet
                // only Sent marks the assignment as sent.
                val deliver: (SessionTask, Pair<ByteArray, Instant>, SessionAutoSubmit.Cancel) -> Boolean = { t, snap, cancel ->
                    val indicator = EmptyProgressIndicator(); cancel.onCancel { indicator.cancel() }
                    val manifest = layout.readManifest(t.taskKey)!!
                    val outcome = checks.deliver(
                        pipeline, manifest, outboxItem(account, tenant, layout, session, t, snap.second),
                        snap.first, indicator, true,
                    ) { step ->
                        if (step == CheckStep.SEND && !timed.sending(session.sessionId, session.freeze)) {
                            // Raised from the step callback at the SEND step, which aborts that
                            // task's upload once the controller stops sending this session and
                            // freeze.
                            throw FreezeCancelled()
                        }
                    }
                    if (outcome is SubmissionSender.Outcome.Sent) sent.add(t.assignmentId)
                    outcome !is SubmissionSender.Outcome.Rejected
                }
                // Skips the checks and submits at once. The CheckResult carries the returned check
                // id, the snapshot time and the session id, and its style is marked not parsed.
                val sendSnapshotOnly: (SessionTask, Pair<ByteArray, Instant>) -> Unit = { t, snap ->
                    // Dispatch only while the controller is still sending this frozen session.
                    if (timed.sending(session.sessionId, session.freeze)) {
                        val manifest = layout.readManifest(t.taskKey)!!
                        // Falls back from the manifest version to the course package version, then
                        // to an empty string.
                        val packageVersion = manifest.version ?: s.course?.packageVersion ?: ""
                        val outcome = SubmissionSender(CodeTasksApi.get(), Outbox.get()).submitNow(
                            outboxItem(account, tenant, layout, session, t, snap.second),
                            snap.first,
                        ) { dto ->
                            CheckResult(dto.checkId, packageVersion, snap.second.toString(), emptyList(), null,
                                StyleOutcome.notParsed(), session.sessionId, true)
                        }
                        if (outcome is SubmissionSender.Outcome.Sent) {
                            sent.add(t.assignmentId)
                            // Stores the snapshot's content hash, the same kind of hash the
                            // already-handed predicate compares.
                            timed.handedInCode(session.sessionId, t.assignmentId, Zips.contentHash(snap.first))
                        }
                    }
                }
                // A task counts as already handed in when its snapshot hash matches the recorded one.
                how = SessionAutoSubmit(
                    { Instant.now() }, snapshotTask, deliver, sendSnapshotOnly,
                    { t, snap ->
                        (timed.active?.let { if (it.sessionId == session.sessionId) it else null }
                            ?.handed ?: session.handed)[t.assignmentId] == Zips.contentHash(snap.first)
                    },
                    { timed.holds(session.sessionId, session.freeze) },
                ).run(ready, ::freezeAt)
                // Every ready task must have been sent or skipped.
                allSent = ready.all {
                    // SKIPPED tasks count as success without a send. An empty ready list makes
                    // this true.
                    it.assignmentId in sent || how[it] == SessionAutoSubmit.How.SKIPPED
                }
            } finally {
                // Released before onDone, so a retry started from the callback is not turned away
                // by the guard.
                handingIn.remove(sessionKey)
                onDone(allSent); s.refresh()
            }
        }
    }

    /**
     * Each call creates a new outbox id, and snapshotAt is the snapshot time rather than the send
     * time.
     */
    private fun outboxItem(account: Account, tenant: String, layout: CourseLayout,
                           session: ActiveSession, t: SessionTask, at: Instant): OutboxStore.Item =
        OutboxStore.Item(
            id = Outbox.newId(), userId = account.userId, tenant = tenant,
            assignmentId = t.assignmentId, taskKey = t.taskKey, projectDir = layout.root.toString(),
            modulePath = layout.readMeta(t.taskKey)!!.modulePath, snapshotAt = at.toString(), sessionId = session.sessionId,
        )

    /**
     * A data class, so equal pairs match as keys in the how map.
     */
    private data class SessionTask(val assignmentId: String, val taskKey: String)
    /**
     * Signals that the frozen session stopped sending at the send step.
     */
    private class FreezeCancelled : RuntimeException("freeze cancelled")

    private companion object {
        const val GRACE_SECONDS = 30L
        const val UPLOAD_MARGIN_SECONDS = 5L
    }
}
