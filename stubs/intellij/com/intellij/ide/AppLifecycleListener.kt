/* Stand-in for the IntelliJ Platform: application lifecycle listener topic (StartupUtil publishes appFrameCreated). */
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
    fun appFrameCreated(commandLineArgs: List<String>) {}

    companion object {
        @JvmField
        val TOPIC: Topic<AppLifecycleListener> = Topic("Application lifecycle notifications", AppLifecycleListener::class.java)
    }
}
