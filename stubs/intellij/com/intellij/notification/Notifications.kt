/*
 * Stand-in for the IntelliJ Platform: notifications. notify logs the notification and shows it in
 * the project's frame (or the welcome frame, or any frame) as a small panel with its title, content
 * and a button per action; expire() removes it. Every notified one is kept in Notification.notified.
 */
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroupManager private constructor() {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    /**
     * This stub's HighlightSeverity holds only a name, unlike the platform's, which also carries a
     * comparable integer level.
     */
    companion object {
        private val instance = NotificationGroupManager()
        @JvmStatic fun getInstance() = instance
    }
}

class NotificationGroup internal constructor(val displayId: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(displayId, "", content, type)
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    val actions = mutableListOf<AnAction>()
    var isExpired = false
        private set
    internal var onExpire: () -> Unit = {}

    fun addAction(action: AnAction): Notification {
        actions += action
        return this
    }

    fun notify(project: Project?) {
        // Only this stub has Notification.notified, and it keeps every notified instance for the
        // life of the process because nothing ever clears it.
        notified += this
        Logger.getInstance(Notification::class.java).info("[$type] $title $content".replace("  ", " "))
        if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeLater { NotificationArea.of(project)?.show(this, project) }
    }

    fun expire() {
        isExpired = true
        SwingUtilities.invokeLater { onExpire() }
    }

    companion object {
        val notified = java.util.concurrent.CopyOnWriteArrayList<Notification>()
    }
}

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
    abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

    /**
     * This stub's actionPerformed(e) does nothing. The platform's looks up the notification from
     * the event's data context and calls the two-argument form; here, only NotificationArea's
     * buttons reach that form.
     */
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        @JvmStatic
        fun createSimpleExpiring(text: String, action: () -> Unit): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) {
                notification.expire()
                action()
            }
        }
    }
}

/** The notifications of one frame, stacked; each frame registers its area under its project (null: the welcome frame). */
internal class NotificationArea : JPanel() {
    init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    fun show(notification: Notification, project: Project?) {
        val stripe = when (notification.type) {
            NotificationType.ERROR -> Color(0xD9534F)
            NotificationType.WARNING -> Color(0xE8A33D)
            NotificationType.INFORMATION -> Color(0x3574F0)
        }
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
        for (action in notification.actions) {
            buttons.add(ActionLink(action.templatePresentation.text.orEmpty()) {
                val e = AnActionEvent(project, action.templatePresentation.clone())
                if (action is NotificationAction) action.actionPerformed(e, notification) else action.actionPerformed(e)
            })
        }
        val title = if (notification.title.isBlank()) "" else "<b>${notification.title}</b><br>"
        val box = JPanel(BorderLayout(6, 2)).apply {
            border = JBUI.Borders.compound(JBUI.Borders.customLineTop(stripe), JBUI.Borders.empty(4, 8))
            add(JLabel("<html>$title${notification.content}</html>"), BorderLayout.CENTER)
            add(JButton("\u00d7").apply { addActionListener { notification.expire() } }, BorderLayout.EAST)
            add(buttons, BorderLayout.SOUTH)
        }
        notification.onExpire = {
            remove(box)
            revalidate()
            repaint()
        }
        add(box)
        revalidate()
        repaint()
    }

    companion object {
        internal val areas = LinkedHashMap<Project?, NotificationArea>()

        fun of(project: Project?) = areas[project] ?: areas[null] ?: areas.values.firstOrNull()
    }
}
