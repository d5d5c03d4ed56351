/*
 * Shows a countdown label for a timed test, driven only by TimedSessions events. Each event
 * carries the session and its countdown. The listener sets visibility, text and colour in one
 * pass. It hides the label unless both values are present, the project is not disposed and this
 * project's CourseSession owns the session. A click opens the task window of this widget's
 * project.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.TaskWindows
import app.brinerix.intellij.timed.Countdown
import app.brinerix.intellij.timed.TimedSessions
import app.brinerix.intellij.ui.task.TaskHtml

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

/**
 * Countdown pill for a timed test. Hidden when no session runs; the click
 * focuses the task window; colour shifts with [Countdown.level].
 */
class BrinerixTimerWidget(private val project: Project) : CustomStatusBarWidget {
    private val label = JBLabel().apply {
        border = JBUI.Borders.empty(0, 6)
        isVisible = false
        // The hand cursor marks the label as clickable, because it is a plain JBLabel with its own
        // mouse listener.
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                TaskWindows.showTask(project)
            }
        })
    }

    override fun ID(): String = "Brinerix.Timer"
    override fun getComponent(): JComponent = label

    override fun install(statusBar: StatusBar) {
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(TimedSessions.TOPIC, TimedSessions.Listener { session, countdown ->
                // Show the pill only in the project whose course session owns
                // the timed session, not merely when one exists.
                val show = session != null && countdown != null && !project.isDisposed &&
                    CourseSession.get(project).ownsSession(session)
                label.isVisible = show
                // When hidden, the label keeps its last text and colour until the next visible
                // event replaces them.
                if (!show) return@Listener
                // The !! operators cannot fail, because show already required both values to be
                // non-null. After submission the countdown is dropped, leaving just the timerLabel
                // text. Before it, the remaining time follows after a space.
                label.text = TaskHtml.timerLabel(session!!.kind, session.submitted) +
                    if (session.submitted) "" else " ${countdown!!.text}"
                // Plain → warning (last minute) → bad (last 30 s / over).
                label.foreground = when (countdown!!.level) {
                    // NORMAL restores the theme's standard widget foreground, clearing any warning
                    // colour left from an earlier event.
                    Countdown.Level.NORMAL -> JBUI.CurrentTheme.StatusBar.Widget.FOREGROUND
                    Countdown.Level.LAST_MINUTE -> BrinerixPalette.WARN.color
                    Countdown.Level.LAST_30S, Countdown.Level.OVER ->
                        BrinerixPalette.BAD.color
                }
            })
    }

    /**
     * Nothing to release here; the bus connection ends through the disposable passed to connect.
     */
    override fun dispose() {}
}
