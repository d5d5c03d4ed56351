/*
 * Stand-in for the IntelliJ Platform: the application. Its UI work runs on the Swing event thread,
 * background work on the shared pool; it holds the app services and the app message bus.
 */
package com.intellij.openapi.application

import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBusImpl
import com.intellij.util.messages.Topic
import java.awt.GraphicsEnvironment
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

class Application internal constructor() : ComponentManager, ApplicationEx {
    override val messageBus = MessageBusImpl(null)
    private val services = ServiceContainer(this)
    @Volatile private var active = false

    init {
        messageBus.connect().subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
            override fun applicationActivated(ideFrame: IdeFrame) { active = true }
            override fun applicationDeactivated(ideFrame: IdeFrame) { active = false }
        })
    }

    val isActive: Boolean get() = active || isHeadlessEnvironment
    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
    val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
    /**
     * The modality state is ignored here and in invokeAndWait below, so the runnable can run while
     * a modal dialog is open; the platform holds it until that modality state allows.
     */
    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) return runnable.run()
        try {
            SwingUtilities.invokeAndWait(runnable)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

    fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit {
        try {
            action.run()
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Throwable) {
            Logger.getInstance(Application::class.java).warn("Pooled task failed", e)
            throw e
        }
    }

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

    override fun dispose() {}

    /** The stand-in can't relaunch itself, so it ends, as closing the IDE does. */
    override fun restart(exitConfirmed: Boolean) = exitProcess(0)
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

class ModalityState private constructor() {
    companion object {
        /**
         * All three factories return this one instance, so states cannot be told apart, whereas in
         * the platform any() and nonModal() are different states.
         */
        private val ANY = ModalityState()
        @JvmStatic fun any() = ANY
        @JvmStatic fun nonModal() = ANY
        @JvmStatic fun defaultModalityState() = ANY
    }
}

interface ApplicationActivationListener {
    fun applicationActivated(ideFrame: IdeFrame) {}
    fun applicationDeactivated(ideFrame: IdeFrame) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ApplicationActivationListener> =
            Topic("Application activation notifications", ApplicationActivationListener::class.java)
    }
}
