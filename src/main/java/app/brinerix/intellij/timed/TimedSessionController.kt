/*
 * Runs one timed quiz or exam session at a time. Starts and server heartbeats are merged into the
 * active session, and the countdown is kept against server time (local clock plus offset). The
 * session is announced and warned once, then submitted through submitAll at the freeze lead under
 * a new freeze epoch. Submission callbacks check holds or sending with the epoch they were handed
 * and finish through done, while end and handInAgain submit on demand. Every change is persisted
 * through save, with null meaning no session, and tick drives the timeline.
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.api.OpenSessionDto
import app.brinerix.intellij.realtime.SessionKind
import java.time.Duration
import java.time.Instant

/** Grace window, in seconds, past `expiresAt` before an attempt counts as timed out. */
private const val GRACE_SECONDS = 30L

/** Age past which an ownerless attempt record is dropped rather than kept forever. */
internal val OWNERLESS_TTL: Duration = Duration.ofHours(24)

/**
 * The timed-session engine. It knows nothing about the IDE, the network or
 * the wall clock except what is passed in.
 *
 *  - start/rejoin is idempotent (the same session id merges into the
 *    running one);
 *  - a heartbeat reconciles with the server's open sessions, and a later
 *    server deadline is applied through [extend];
 *  - every submission bumps the freeze epoch, so a freeze that resumes
 *    afterwards knows it has been superseded;
 *  - an ownerless session is dropped once OWNERLESS_TTL has passed after its
 *    deadline.
 *
 * State changes are synchronized: the freeze runs on a background thread
 * while other handlers edit state.
 */
class TimedSessionController(
    private val localNow: () -> Instant,
    private val offsetMillis: () -> Long,
    private val save: (ActiveSession?) -> Unit,
    private val warn: (ActiveSession) -> Unit,
    private val submitAll: (ActiveSession) -> Boolean,
    initial: ActiveSession? = null,
    // Fetches the server's open sessions before a freeze; null when they
    // cannot be obtained.
    private val openSessions: () -> List<OpenSessionDto>? = { null },
    private val announce: (ActiveSession, Duration) -> Unit = { _, _ -> },
) {
    // Volatile because countdown reads it without the lock. Every write happens inside a
    // synchronized method.
    @Volatile
    var active: ActiveSession? = initial
        private set

    // Ids of sessions closed by this controller. Nothing here removes them, so a later start or
    // heartbeat cannot revive a closed session.
    private val closed = mutableSetOf<String>()
    // Id of the session whose pre-freeze server check tick has already run. extend clears it when
    // it re-opens a submitted session.
    private var checkedBeforeHandIn: String? = null

    // For example, with an offset of 1500 ms, a local time T yields T + 1.5 s.
    private fun serverNow(): Instant = localNow().plusMillis(offsetMillis())

    // Not synchronized. It takes one snapshot of the volatile field, so a concurrent change cannot
    // mix the fields of two states.
    fun countdown(): Countdown? = active?.let {
        Countdown.of(it.startedInstant, it.deadlineInstant, localNow(), offsetMillis())
    }

    @Synchronized
    fun start(session: ActiveSession) {
        // A closed id returns before save or tick, so it leaves no trace.
        if (session.sessionId in closed) return
        val previous = active
        // On a rejoin, timing always comes from the new data, and empty or null fields fall back
        // to the previous ones. Tasks are merged, with new entries winning on the same key. Flags
        // such as submitted, warned and the freeze epoch carry over from the previous session, and
        // only unknownToServer is reset.
        active = if (previous?.sessionId == session.sessionId) {
            previous.copy(
                assignmentIds = session.assignmentIds.ifEmpty { previous.assignmentIds },
                startedAt = session.startedAt,
                deadline = session.deadline,
                lessonId = session.lessonId ?: previous.lessonId,
                examKey = session.examKey ?: previous.examKey,
                courseId = session.courseId ?: previous.courseId,
                tasks = previous.tasks + session.tasks,
                unknownToServer = false,
            )
        } else {
            session
        }
        save(active)
        // Running tick at once means a session joined late is announced, warned or frozen without
        // waiting for the next heartbeat.
        tick()
    }

    /**
     * Heartbeat against the server's open sessions:
     *
     *  - no active session → start the first open one not already closed;
     *  - the session is PRESENT → adopt the server's data (a submitted
     *    session only follows a later deadline);
     *  - the session is ABSENT → while within 30 seconds after the deadline,
     *    cap the deadline at now and mark it unknown to the server.
     */
    @Synchronized
    fun reconcile(open: List<OpenSessionDto>) {
        val current = active
        if (current == null) {
            // Filtering here, not only in start, lets a closed first entry fall through to the
            // next open session.
            open.firstOrNull { it.sessionId !in closed }?.let { start(it.toActive()) }
            return
        }
        val serverTruth = open.firstOrNull { it.sessionId == current.sessionId }
        if (serverTruth != null) {
            if (current.submitted) {
                // A later server deadline goes through extend, which re-opens the session unless
                // its submission is already sending.
                if (Instant.parse(serverTruth.deadline).isAfter(current.deadlineInstant)) {
                    extend(current.sessionId, serverTruth.deadline)
                }
                return
            }
            val adopted = serverTruth.toActive()
            // Keep the warning only if the adopted deadline is still within
            // the last 30 seconds.
            val priorLast30 = Countdown.of(
                adopted.startedInstant, adopted.deadlineInstant, localNow(), offsetMillis(),
            )
            // start keeps the previous warned flag, so it is cleared here first. For example, if
            // the adopted deadline leaves 45 s, then 45000 > 30000, warned is reset, and tick
            // warns again at the 30 s mark.
            val preserveWarned = current.warned && priorLast30.remainingMillis <= Countdown.LAST_30S_MILLIS
            if (!preserveWarned && current.warned) active = current.copy(warned = false)
            start(adopted)
            return
        }
        // A submitted session missing from the server list is left as it is.
        if (current.submitted) return
        val now = serverNow()
        // Example: the deadline is 10 s ahead and the server no longer lists the session, so the
        // deadline becomes now and the next tick freezes it at once. unknownToServer then lets
        // tick drop it if that submission fails. Once the 30 s grace has passed, nothing changes
        // here.
        if (now.isBefore(current.deadlineInstant.plusSeconds(GRACE_SECONDS))) {
            val deadline = minOf(current.deadlineInstant, now)
            val session = current.copy(deadline = deadline.toString(), unknownToServer = true)
            save(session)
            active = session
        }
    }

    // Any kind other than "EXAM" maps to QUIZ.
    private fun OpenSessionDto.toActive() = ActiveSession(
        sessionId = sessionId,
        kind = if (kind == "EXAM") SessionKind.EXAM else SessionKind.QUIZ,
        assignmentIds = assignmentIds,
        startedAt = startedAt,
        deadline = deadline,
        lessonId = lessonId,
        examKey = examKey,
        courseId = courseId,
    )

    /**
     * Moves the deadline of the active session. A submission that is already
     * sending keeps its freeze; otherwise the session is re-opened for
     * editing, and the warning and announcement are re-armed when the new
     * deadline leaves room for them.
     */
    @Synchronized
    fun extend(sessionId: String, deadline: String) {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return
        // Only a submission that has reached the sending commit point keeps its epoch and
        // submitted state.
        val keepsFreeze = current.submitted && current.sending
        var next = if (keepsFreeze)
            current.copy(deadline = deadline)
        else
            current.copy(
                deadline = deadline,
                submitted = false,
                handedIn = false,
            )
        val left = Countdown.of(
            next.startedInstant, next.deadlineInstant, localNow(), offsetMillis(),
        )
        // More than 30 s left means the last-30-seconds warning can fire again.
        if (left.remainingMillis > Countdown.LAST_30S_MILLIS) next = next.copy(warned = false)
        if (keepsFreeze) {
            active = next
            // The frozen path keeps the announced flag and the pre-freeze check, since the session
            // stays submitted.
            save(active)
            return
        }
        // Re-arm the announcement only if a full announcement window fits
        // before the freeze again.
        if (left.remainingMillis > next.freezeLead.plus(Freeze.ANNOUNCE).toMillis()) {
            next = next.copy(announced = false)
        }
        // A re-opened session gets asked about again before its next freeze.
        if (current.submitted) checkedBeforeHandIn = null
        active = next
        save(active)
    }

    /**
     * Is this freeze still current for the session, or has the session since
     * moved on to another epoch? Unknown sessions count as held.
     */
    @Synchronized
    fun holds(sessionId: String, freeze: Int): Boolean {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return true
        // Example: a freeze started with epoch 3 no longer holds after end bumps the epoch to 4,
        // nor after extend re-opens the session.
        return current.submitted && current.freeze == freeze
    }

    /**
     * [holds] plus marking the session as sending: the commit point. While
     * sending, [extend] keeps the freeze.
     */
    @Synchronized
    fun sending(sessionId: String, freeze: Int): Boolean {
        if (!holds(sessionId, freeze)) return false
        // holds counts an unknown session as held, so this returns true without marking anything.
        val current = active?.takeIf { it.sessionId == sessionId } ?: return true
        if (!current.sending) {
            active = current.copy(sending = true)
            save(active)
        }
        return true
    }

    /** Records the hash of the code handed in for an assignment of the session. */
    @Synchronized
    fun handedInCode(sessionId: String, assignmentId: String, hash: String) {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return
        // An unchanged hash skips a redundant save.
        if (current.handed[assignmentId] == hash) return
        active = current.copy(handed = current.handed + (assignmentId to hash))
        save(active)
    }

    /**
     * Attaches the course and the task mapping to the session. Merges, so an
     * existing course binding is kept.
     */
    @Synchronized
    fun bind(sessionId: String, courseId: String, tasks: Map<String, String>) {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return
        val next = current.copy(
            courseId = current.courseId ?: courseId, tasks = current.tasks + tasks)
        // Equal data classes mean nothing new was bound, so save is skipped.
        if (next == current) return
        active = next
        save(active)
    }

    /**
     * Submits everything and closes the session. An [endedAt] before the
     * deadline moves the deadline there. If the submission fails, the
     * deadline is capped at now and the session stays active.
     */
    @Synchronized
    fun end(sessionId: String, endedAt: Instant? = null): Boolean {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return false
        // endedAt can only shorten the deadline, never lengthen it.
        val bounded = if (endedAt != null && endedAt.isBefore(current.deadlineInstant))
            current.copy(deadline = endedAt.toString()) else current
        if (!bounded.submitted) {
            // The new epoch is set before submitAll runs, so holds and sending calls made during
            // the submission match it.
            active = bounded.copy(
                submitted = true,
                freeze = bounded.freeze + 1,
                sending = false,
            )
            val frozen = checkNotNull(active)
            if (!submitAll(frozen)) {
                // The failure restores the unsubmitted state under the old epoch and caps the
                // deadline at now. The next tick then finds no time left and freezes again.
                val settle = minOf(bounded.deadlineInstant, serverNow())
                active = bounded.copy(
                    deadline = settle.toString(),
                )
                save(active)
                return false
            }
        } else {
            // An already submitted session is not submitted again.
            active = bounded
        }
        val settled = active
        // The submission may have closed or replaced the session, for example through done. That
        // outcome is kept and reported as success.
        if (settled?.sessionId != sessionId) return true
        closed += sessionId
        active = null
        save(null)
        return true
    }

    /**
     * Submits a handed-in session again under a new freeze epoch and closes
     * it. On failure the previous state is restored.
     */
    @Synchronized
    fun handInAgain(sessionId: String): Boolean {
        val current = active?.takeIf { it.sessionId == sessionId && it.handedIn } ?: return false
        val updated = current.copy(
            submitted = true,
            freeze = current.freeze + 1,
            sending = false,
            handedIn = false,
        )
        active = updated
        // The restore is not saved, because neither state was saved.
        if (!submitAll(updated)) {
            active = current
            return false
        }
        val settled = active
        if (settled?.sessionId != sessionId) return true
        closed += sessionId
        active = null
        save(null)
        return true
    }

    /**
     * Acknowledges a finished submission. Unless [endNow] is set, only a
     * submitted session under the matching [freeze] epoch is affected, and
     * before the deadline it is only marked as handed in instead of closed.
     */
    @Synchronized
    fun done(sessionId: String, endNow: Boolean = false, freeze: Int? = null) {
        val current = active?.takeIf { it.sessionId == sessionId } ?: return
        if (!endNow) {
            if (!current.submitted) return
            // A null freeze skips the epoch check.
            if (freeze != null && freeze != current.freeze) return
        }
        // Before the deadline the session only becomes handed in. tick closes it once the
        // countdown reaches OVER.
        if (!endNow && serverNow().isBefore(current.deadlineInstant)) {
            if (!current.handedIn) {
                active = current.copy(submitted = true, handedIn = true)
                save(active)
            }
            return
        }
        closed += sessionId
        active = null
        save(null)
    }

    @Synchronized
    fun tick() {
        val current = active ?: return
        val left = countdown() ?: return
        // A handed-in session stays open until the time runs out, so an extension can still
        // re-open it.
        if (current.handedIn && left.level == Countdown.Level.OVER) {
            // Handed in and the time is over: close the session.
            closed += current.sessionId
            active = null
            save(null)
            return
        }
        var next = current
        val lead = next.freezeLead.toMillis()
        // Announce the coming freeze once, within the announcement window
        // before it.
        if (!next.announced && !next.submitted
            && left.remainingMillis > lead && left.remainingMillis <= lead + Freeze.ANNOUNCE.toMillis()
        ) {
            next = next.copy(announced = true)
            announce(next, Duration.ofMillis(left.remainingMillis - lead))
        }
        // The warned flag makes the warning fire once per arming.
        if (!next.warned && left.level == Countdown.Level.LAST_30S) {
            next = next.copy(warned = true)
            warn(next)
        }
        if (!next.submitted && left.remainingMillis <= lead) {
            // Before the first freeze of a session, ask the server once
            // whether the session is still open and reconcile with it.
            if (checkedBeforeHandIn != current.sessionId) {
                checkedBeforeHandIn = current.sessionId
                // An exception from openSessions counts as no answer, and the freeze goes ahead.
                val open = runCatching { openSessions() }.getOrNull()
                if (open != null) {
                    // The announce and warn flags are stored before reconcile, because reconcile
                    // reads active.
                    if (next != current) {
                        active = next
                        save(next)
                    }
                    reconcile(open)
                    val handled = active
                    // checkedBeforeHandIn is already set, so this nested tick skips the check and
                    // either freezes or sees a moved deadline.
                    if (handled?.sessionId == current.sessionId) tick()
                    return
                }
            }
            // Submit under the next freeze epoch.
            val frozen = next.copy(
                announced = true,
                submitted = true,
                freeze = next.freeze + 1,
                sending = false,
            )
            // Published before submitAll so the epoch checks made during submission see it.
            active = frozen
            if (submitAll(frozen)) {
                // A submission that already closed or replaced the session must not be overwritten
                // by a save.
                if (active?.sessionId != current.sessionId) return
                save(active)
                return
            }
            // The unsubmitted state under the old epoch is restored, so a later tick retries the
            // submission.
            active = next
            // Drop a session the server does not know, or one whose deadline
            // is more than OWNERLESS_TTL past.
            if (next.unknownToServer
                || serverNow().isAfter(next.deadlineInstant.plus(OWNERLESS_TTL))
            ) {
                closed += current.sessionId
                active = null
                save(null)
                return
            }
        }
        // Guards against an earlier step in this tick having closed or replaced the session.
        if (active?.sessionId != current.sessionId) return
        // Only flag changes from this tick are saved.
        if (next != current) {
            active = next
            save(next)
        }
    }
}
