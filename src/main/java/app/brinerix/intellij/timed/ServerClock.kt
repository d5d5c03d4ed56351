/*
 * Holds one process-wide offset between the local and server clocks. observe() overwrites it from
 * each reply, and serverNow() adds it to a local instant.
 */
package app.brinerix.intellij.timed

import java.time.Instant

/**
 * Server-authoritative time for countdowns: we correct the local clock by the offset to the server's
 * clock. Estimated from each server reply (Cristian's algorithm: offset = serverTime − local midpoint of
 * the round trip). Last-write-wins — it only needs to be roughly right. A second-precision `serverTime`
 * is debiased by [SECOND_EPSILON].
 */
object ServerClock {
    /** Average of the sub-second part of `serverTime`: a second-precision field is on average half a second slow. */
    private const val SECOND_EPSILON = 500L

    /**
     * Volatile so that threads reading the offset see the latest reply's value without locking.
     */
    @Volatile
    var offsetMillis: Long = 0L
        private set

    /** Update from a reply's `serverTime` against the local send/receive instants. [secondPrecision] debiases a truncated `serverTime` by [SECOND_EPSILON]. */
    fun observe(serverTime: Instant, sentAt: Instant, receivedAt: Instant, secondPrecision: Boolean = false) {
        // For example, sent at 1,000 and received at 1,400 gives localMid 1,200. A serverTime of
        // 5,000 then gives an offset of 3,800, or 4,300 with secondPrecision.
        val localMid = sentAt.toEpochMilli() + (receivedAt.toEpochMilli() - sentAt.toEpochMilli()) / 2
        offsetMillis = serverTime.toEpochMilli() + (if (secondPrecision) SECOND_EPSILON else 0L) - localMid
    }

    /** Server "now": the local wall clock corrected by the measured offset. */
    fun serverNow(local: Instant = Instant.now()): Instant = local.plusMillis(offsetMillis)
}
