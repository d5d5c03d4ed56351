/*
 * Application-level message bus topic; subscribers override only the callbacks they need, since
 * all default to doing nothing.
 */
package app.brinerix.intellij.events

import app.brinerix.intellij.timed.ActiveSession
import com.intellij.util.messages.Topic

interface BrinerixEvents {
    fun authChanged() {}
    fun courseDataChanged() {}
    fun sessionStarted(session: ActiveSession) {}
    fun sessionFinished(session: ActiveSession) {}
    fun privilegesChanged() {}
    fun viewerChanged(tenantId: String?) {}

    companion object {
        @Topic.AppLevel
        @JvmField
        val TOPIC: Topic<BrinerixEvents> = Topic.create("Brinerix events", BrinerixEvents::class.java)
    }
}
