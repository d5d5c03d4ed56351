/*
 * Serializable state of one running session, whose getters parse the start and deadline strings on
 * every read and hand both instants to Freeze.lead.
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.realtime.SessionKind
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One running session. Immutable snapshots: callers copy with `.copy(...)`.
 *
 * Timestamps are ISO-8601 strings; the derived properties parse them to [Instant].
 */
@Serializable
data class ActiveSession(
    val sessionId: String,
    val kind: SessionKind,
    val assignmentIds: List<String>,
    val startedAt: String,
    val deadline: String,
    val lessonId: String? = null,
    val examKey: String? = null,
    val courseId: String? = null,
    val tasks: Map<String, String> = emptyMap(),
    val warned: Boolean = false,
    /** Latch: set once the session start has been announced. */
    val announced: Boolean = false,
    val submitted: Boolean = false,
    val freeze: Int = 0,
    val sending: Boolean = false,
    val handed: Map<String, String> = emptyMap(),
    val handedIn: Boolean = false,
    /** Set while the server no longer knows this session. */
    val unknownToServer: Boolean = false,
) {
    /**
     * Parsed anew on each access, so a malformed deadline throws DateTimeParseException here, not
     * when the object is built.
     */
    val deadlineInstant: Instant
        get() = Instant.parse(deadline)

    /**
     * Follows the same per-read parsing rule, applied to startedAt.
     */
    val startedInstant: Instant
        get() = Instant.parse(startedAt)

    /**
     * Fails if either timestamp string is malformed, since it reads both parsed instants.
     */
    val freezeLead: Duration
        get() = Freeze.lead(startedInstant, deadlineInstant)
}
