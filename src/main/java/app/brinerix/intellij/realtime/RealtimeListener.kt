/*
 * Declares the application-wide message bus topic carrying realtime signals and resync requests;
 * both methods default to no-ops, so subscribers override only what they need.
 */
package app.brinerix.intellij.realtime

import com.intellij.util.messages.Topic

/**
 * Application-level listener for realtime signals.
 */
internal interface RealtimeListener {
    fun signal(signal: Signal) {}

    /** The whole read model may be stale. */
    fun resync() {}

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<RealtimeListener> = Topic.create(
            "Brinerix realtime",
            RealtimeListener::class.java,
        )
    }
}
