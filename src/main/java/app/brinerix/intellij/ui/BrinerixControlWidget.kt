/*
 * Shows a status-bar label naming whoever LessonMode reports as controlling the lesson, and hides
 * it while that value is null. The label is built once and kept. install runs the show routine at
 * once, then runs it again on the UI thread after every application-wide LessonMode event. The
 * message-bus connection takes this widget as its disposable, so it lasts exactly as long as the
 * widget.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.session.LessonMode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

/**
 * Status-bar pill that shows who controls the current lesson ("control.by").
 * Fed by [LessonMode] and invisible while nobody is in control.
 */
class BrinerixControlWidget : CustomStatusBarWidget {
    /**
     * The label starts hidden, so nothing appears until show() finds a controller.
     */
    private val label = JBLabel().apply {
        border = JBUI.Borders.empty(0, 8)
        isOpaque = true
        // Primary fill, with the high-contrast override from the palette.
        background = JBColor.lazy { BrinerixPalette.primaryBackground() }
        foreground = JBColor.lazy { BrinerixPalette.primaryForeground() }
        isVisible = false
    }

    override fun ID(): String = "Brinerix.Control"
    override fun getComponent(): JComponent = label

    override fun install(statusBar: StatusBar) {
        // With no controller, only visibility changes; the previous text stays on the hidden
        // label.
        val show = {
            val mentor = LessonMode.get().controlledBy
            label.isVisible = mentor != null
            if (mentor != null) label.text = BrinerixBundle.message("control.by", mentor)
        }
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LessonMode.TOPIC,
                LessonMode.Listener {
                    // The label is only changed inside invokeLater, which runs on the event
                    // dispatch thread.
                    ApplicationManager.getApplication().invokeLater { show() }
                })
        // The initial sync covers a lesson that is already under control before any event arrives.
        show()
    }

    override fun dispose() {}
}
