/* Stand-in for the IntelliJ Platform: the status bar and its widgets (the project frame shows them). */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.JComponent

interface StatusBar {
    fun updateWidget(widgetID: String)
}

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun install(statusBar: StatusBar) {}
    fun getPresentation(): WidgetPresentation? = null
    override fun dispose() {}

    interface WidgetPresentation {
        fun getTooltipText(): String? = null
        fun getClickConsumer(): Consumer<MouseEvent>? = null
    }

    interface TextPresentation : WidgetPresentation {
        fun getText(): String
        fun getAlignment(): Float
    }
}

interface CustomStatusBarWidget : StatusBarWidget {
    fun getComponent(): JComponent
}

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun isAvailable(project: Project): Boolean = true
    fun createWidget(project: Project): StatusBarWidget
}
