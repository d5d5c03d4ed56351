/*
 * Result of RealtimeProtocol.handle: send a reply frame, deliver a parsed signal for a channel,
 * re-read a channel, or do nothing.
 */
package app.brinerix.intellij.realtime

/**
 * What the transport should do about an inbound frame, as decided by
 * [RealtimeProtocol].
 */
internal sealed interface Reaction {
    data class Send(val frame: String) : Reaction
    data class Deliver(val channel: String, val signal: Signal) : Reaction
    /** Resume state for the channel was dropped; re-read it. */
    data class Refresh(val channel: String) : Reaction
    /** Duplicate, stale, unknown, or nothing: drop silently. */
    data object None : Reaction
}
