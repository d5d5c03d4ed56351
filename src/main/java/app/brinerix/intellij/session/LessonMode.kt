/*
 * Keeps app-wide lesson state that realtime signals update. Its subscription is bound to this
 * service's disposal; each start, end or control signal rewrites the volatile fields and then
 * publishes a bare change event on TOPIC, so listeners re-read lesson and controlledBy.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.realtime.RealtimeListener
import app.brinerix.intellij.realtime.Signal
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

/**
 * App-level lesson state, kept up to date from realtime signals. Listeners on [TOPIC]
 * are notified whenever the lesson or its controller changes.
 */
@Service(Service.Level.APP)
class LessonMode : Disposable {

    @Volatile var lesson: Signal.LessonStarted? = null
        private set

    /** Name of the controller driving the lesson; null when none is reported. */
    @Volatile var controlledBy: String? = null
        private set

    init {
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(
            RealtimeListener.TOPIC,
            object : RealtimeListener {
                override fun signal(signal: Signal) {
                    when (signal) {
                        is Signal.LessonStarted -> lesson = signal
                        is Signal.LessonEnded -> if (lesson?.lessonId == signal.lessonId || lesson == null) {
                            // An end clears both fields only if it matches the stored lesson id or
                            // nothing is stored; a new start never resets controlledBy.
                            lesson = null
                            controlledBy = null
                        }
                        is Signal.ControlState -> controlledBy = signal.controlledBy?.name
                        else -> return
                    }
                    // Runs for every handled signal, even an ignored end; other signal kinds
                    // return before reaching it.
                    fire()
                }
            },
        )
    }

    private fun fire() {
        // syncPublisher calls every subscriber on the calling thread before returning.
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).changed()
    }

    fun interface Listener { fun changed() }

    override fun dispose() = Unit

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<Listener> = Topic.create("Brinerix lesson mode", Listener::class.java)

        fun get(): LessonMode = service()
    }
}
