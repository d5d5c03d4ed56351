/* Stand-in for the IntelliJ Platform: IDE frames, the last focused one, and the welcome screen's tabs. */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface IdeFrame {
    val project: Project?
}

class IdeFocusManager private constructor() {
    @Volatile
    var lastFocusedFrame: IdeFrame? = null
        /**
         * Set only when a frame window activates, not tracked from real focus.
         */
        internal set

    companion object {
        private val instance = IdeFocusManager()
        @JvmStatic fun getGlobalInstance() = instance
    }
}

interface WelcomeScreen

interface WelcomeScreenTab {
    fun getKeyComponent(parent: JComponent): JComponent
    fun getAssociatedComponent(): JComponent
    fun updateComponent()
}

interface WelcomeTabFactory {
    fun createWelcomeTabs(welcomeScreen: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab>
}
