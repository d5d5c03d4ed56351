/*
 * Sizes the results freeze from the attempt's own length; only lead() computes, and the other
 * values are fixed bounds.
 */
package app.brinerix.intellij.timed

import java.time.Duration
import java.time.Instant

/**
 * The live results freeze, derived rather than configured: the last tenth of the timer, clamped to
 * [MIN]..[MAX], with [ANNOUNCE] as the notice lead.
 */
object Freeze {
    val MIN: Duration = Duration.ofSeconds(20)
    val MAX: Duration = Duration.ofSeconds(90)

    /** The default notice lead. */
    val ANNOUNCE: Duration = Duration.ofSeconds(60)

    /** The freeze lead for an attempt: a tenth of the total time, clamped to [MIN]..[MAX]. */
    fun lead(startedAt: Instant, deadline: Instant): Duration {
        val tenth = Duration.between(startedAt, deadline).dividedBy(10)
        // A 10-minute attempt gives 60 s. A 2-minute one gives 12 s, raised to 20 s, and a
        // 30-minute one gives 180 s, capped at 90 s.
        return tenth.coerceIn(MIN, MAX)
    }
}
