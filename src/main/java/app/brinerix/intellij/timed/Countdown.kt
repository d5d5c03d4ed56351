/*
 * Turns a start, a deadline and the local clock into a status-bar countdown. of() shifts local
 * time by the server offset, measures the time left against the total, and picks a warning level
 * from fixed thresholds. text renders what is left, rounded up to whole seconds.
 */
package app.brinerix.intellij.timed

import java.time.Duration
import java.time.Instant

/**
 * The countdown for the status bar — pure, so it tests without a renderer. [level] is NORMAL beyond the
 * last minute, LAST_MINUTE in the last minute, LAST_30S in the last 30 seconds and OVER once the deadline
 * has passed; [fraction] is the share of the total time still left.
 */
data class Countdown(val remainingMillis: Long, val fraction: Double, val level: Level) {

    enum class Level { NORMAL, LAST_MINUTE, LAST_30S, OVER }

    /** `MM:SS` (ceiling), `00:00` once the deadline has passed. */
    val text: String
        get() {
            // Rounds up and clamps at zero, so 61,001 ms gives 62 s and shows "01:02", 1 ms shows
            // "00:01", and any negative value shows "00:00".
            val totalSeconds = (remainingMillis.coerceAtLeast(0) + 999) / 1000
            return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
        }

    companion object {
        const val LAST_MINUTE_MILLIS = 60_000L
        const val LAST_30S_MILLIS = 30_000L

        /** Recompute from the wall clock, corrected by the [ServerClock] [offsetMillis]. */
        fun of(startedAt: Instant, deadline: Instant, localNow: Instant, offsetMillis: Long): Countdown {
            val serverNow = localNow.plusMillis(offsetMillis)
            val remaining = Duration.between(serverNow, deadline).toMillis()
            // The floor of 1 ms keeps the fraction from dividing by zero when start and deadline
            // coincide.
            val total = Duration.between(startedAt, deadline).toMillis().coerceAtLeast(1)
            val level = when {
                remaining <= 0 -> Level.OVER
                // The bounds are inclusive: exactly 30,000 ms left is LAST_30S, exactly 60,000 ms
                // is LAST_MINUTE, and 0 ms is OVER.
                remaining <= LAST_30S_MILLIS -> Level.LAST_30S
                remaining <= LAST_MINUTE_MILLIS -> Level.LAST_MINUTE
                else -> Level.NORMAL
            }
            // For example, 45,000 ms left of 600,000 gives 0.075. A local time before the start
            // gives remaining > total, which clamps to 1.0.
            return Countdown(remaining.coerceAtLeast(0), (remaining.toDouble() / total).coerceIn(0.0, 1.0), level)
        }
    }
}
