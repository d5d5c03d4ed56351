/*
 * Holds per-connection realtime state with no socket involved. handle turns raw inbound text into
 * a Reaction, updating resume seqs, dedupe keys and aggregate versions, and subscribeFrames reads
 * those seqs to resume after a reconnect. Every instance method synchronizes on the instance, so
 * callers on different threads see consistent state. The companion adds stateless close-code and
 * backoff policies.
 */
package app.brinerix.intellij.realtime

import kotlin.random.Random

/**
 * The realtime behaviour, with no WebSocket in it: the seq gate, the dedupe
 * buffer and the close-code policy for inbound frames.
 */
internal class RealtimeProtocol(private val bufferSize: Int = 200) {

    /** channel → last applied seq, used to resume subscriptions. */
    private val lastSeq = HashMap<String, Long>()

    /** channel|type|event_id keys already seen, bounded by [bufferSize]. */
    private val seenEvents = LinkedHashSet<String>()

    /** channel|aggregate_id → last accepted version; older frames are stale. */
    private val versions = HashMap<String, Long>()

    /** Subscribe frames for the given channels, resumed from the last applied seq. */
    @Synchronized
    fun subscribeFrames(channels: Collection<String>): List<String> =
        channels.map { Frames.subscribe(it, lastSeq[it]) }

    /** Drops the resume state for a channel. */
    @Synchronized
    fun forget(channel: String) {
        lastSeq.remove(channel)
    }

    @Synchronized
    fun handle(text: String): Reaction {
        val frame = Frames.parse(text) ?: return Reaction.None
        return when (frame) {
            is ServerFrame.Hello, is ServerFrame.Error -> Reaction.None
            ServerFrame.Ping -> Reaction.Send(Frames.pong())
            is ServerFrame.Subscribed -> {
                // Start where the channel is, but never rewind: only a GAP does.
                lastSeq.putIfAbsent(frame.channel, frame.seq)
                Reaction.None
            }
            is ServerFrame.Gap -> {
                // Drop resume state so the next subscribe starts fresh, then re-read.
                lastSeq.remove(frame.channel)
                Reaction.Refresh(frame.channel)
            }
            is ServerFrame.Message -> message(frame)
        }
    }

    private fun message(m: ServerFrame.Message): Reaction {
        // Seq advances by max before dedupe, so out-of-order frames never rewind it and duplicates
        // still move it forward.
        lastSeq[m.channel] = maxOf(lastSeq[m.channel] ?: 0L, m.seq)

        if (m.eventId != null) {
            if (!seenEvents.add("${m.channel}|${m.type}|${m.eventId}")) return Reaction.None // dup
            // Eviction follows insertion order, so once bufferSize newer keys arrive an old
            // event_id is accepted again.
            while (seenEvents.size > bufferSize) seenEvents.remove(seenEvents.first())
        }
        if (m.aggregateId != null && m.aggregateVersion != null) {
            val key = "${m.channel}|${m.aggregateId}"
            val known = versions[key]
            // Only strictly older versions are dropped; an equal version passes and is delivered
            // again.
            if (known != null && m.aggregateVersion < known) return Reaction.None // stale
            versions[key] = m.aggregateVersion
        }

        // A type for which Signals.parse returns null yields None, after seq, dedupe and version
        // state were already updated.
        return Signals.parse(m.type, m.payload)
            ?.let { Reaction.Deliver(m.channel, it) }
            ?: Reaction.None
    }

    companion object {
        /** Maps a WebSocket close code to what the client should do next. */
        fun onClose(code: Int): CloseReaction = when (code) {
            // Any code not listed, such as 1006 abnormal closure, falls through to RETRY.
            1000, 1003, 4409 -> CloseReaction.STOP
            4401 -> CloseReaction.REFRESH_TOKEN
            4403 -> CloseReaction.DROP_CHANNEL
            else -> CloseReaction.RETRY
        }

        /** Exponential backoff with jitter, kept between 1 s and 30 s. */
        fun backoffMillis(attempt: Int, random: Random = Random.Default): Long {
            val base = (1000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L)
            // The result lies in [base/2, base]: attempt 0 gives 500 to 1000, clamped to exactly
            // 1000; attempt 2 gives 2000 to 4000; attempt 5 or more caps base at 30,000 for 15,000
            // to 30,000.
            return (base / 2 + random.nextLong(base / 2 + 1L)).coerceIn(1000L, 30_000L)
        }
    }
}
