/*
 * Stand-in for the IntelliJ Platform: the application start. It sets up the application, loads the
 * plugin, subscribes its application listeners and announces the frame (AppLifecycleListener).
 */
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic

object StartupUtil {
    private var started = false

    @JvmStatic
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val app = ApplicationManager.getApplication()
        for (listener in PluginXml.applicationListeners) {
            @Suppress("UNCHECKED_CAST")
            val topic = Topic(listener.getAttribute("topic"), Class.forName(listener.getAttribute("topic")) as Class<Any>)
            app.messageBus.connect(app).subscribe(topic, PluginXml.newInstance(listener.getAttribute("class")))
        }
        Runtime.getRuntime().addShutdownHook(Thread { Disposer.dispose(app) })
        app.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(emptyList())
    }
}
