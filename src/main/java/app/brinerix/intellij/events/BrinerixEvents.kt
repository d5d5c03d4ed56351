/*
 * Application-level message bus topic; subscribers override only the callbacks they need, since
 * both default to doing nothing.
 */
package app.brinerix.intellij.events

import com.intellij.util.messages.Topic

interface BrinerixEvents {
    fun authChanged() {}
    fun courseDataChanged() {}

    companion object {
        @Topic.AppLevel
        @JvmField
        val TOPIC: Topic<BrinerixEvents> = Topic.create("Brinerix events", BrinerixEvents::class.java)
    }
}
