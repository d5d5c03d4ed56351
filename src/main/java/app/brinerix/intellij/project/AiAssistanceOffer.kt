/*
 * Offers to switch off JetBrains AI assistant plugins through a notification. propose collects the
 * installed and enabled plugin IDs and lists their names in an info notification in the "Brinerix"
 * group. Its disable action passes the same captured ID list to disable. disable switches the
 * plugins off and then shows a second notification whose action restarts the IDE. Every action
 * expires its notification when clicked, and the keep action does nothing else.
 */
package app.brinerix.intellij.project

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.telemetry.TelemetryService

import com.intellij.ide.plugins.PluginEnabler
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

// Опциональное предложение отключить встроенный AI-ассистент JetBrains.
object AiAssistanceOffer {

    /** Перечисление кандидатов: заданный список + AI full-line completion; только установленные и включённые. */
    fun enabled(): List<PluginId> =
        (TelemetryService.AI_PLUGIN_IDS + "org.jetbrains.completion.full.line")
            .map { PluginId.getId(it) }
            .filter { PluginManagerCore.getPlugin(it) != null && !PluginManagerCore.isDisabled(it) }

    /** Мягкое уведомление с действиями «Отключить» / «Оставить» (пропускается, если нечего отключать). */
    fun propose(project: Project?) {
        // The list is captured once, so the disable action turns off exactly the plugins named in
        // the text, even if plugin state changes before the click.
        val ids = enabled()
        if (ids.isEmpty()) return
        // mapNotNull only handles the nullable lookup, because enabled() already kept only IDs
        // that have a descriptor.
        val names = ids.mapNotNull { PluginManagerCore.getPlugin(it)?.name }.joinToString(", ")
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Brinerix")
            .createNotification(
                BrinerixBundle.message("ai.offer.title"),
                BrinerixBundle.message("ai.offer.text", names),
                NotificationType.INFORMATION,
            )
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("ai.offer.disable")) {
                disable(ids, project)
            })
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("ai.offer.keep")) {})
            .notify(project)
    }

    private fun disable(ids: List<PluginId>, project: Project?) {
        // HEADLESS disables the whole set with no confirmation dialog. The follow-up notification
        // then offers the restart.
        PluginEnabler.HEADLESS.disableById(ids.toSet())
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Brinerix")
            .createNotification(BrinerixBundle.message("ai.offer.done"), NotificationType.INFORMATION)
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("ai.offer.restart")) {
                // The restart is deferred with invokeLater so it runs after the notification
                // action handler has returned.
                ApplicationManager.getApplication().invokeLater {
                    ApplicationManagerEx.getApplicationEx().restart(true)
                }
            })
            .notify(project)
    }
}
