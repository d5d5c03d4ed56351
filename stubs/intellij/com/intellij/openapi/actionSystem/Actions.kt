/*
 * Stand-in for the IntelliJ Platform: actions, action groups, the event an action gets and its
 * presentation. The frames build their menus and buttons with menuItems and perform below: each
 * action is updated right before it is shown or run.
 */
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JMenu
import javax.swing.JMenuItem

enum class ActionUpdateThread { EDT, BGT }

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
    var isVisible = true
    var isPopupGroup = false
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }

    fun clone() = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
        it.isEnabled = isEnabled
        it.isVisible = isVisible
        it.isPopupGroup = isPopupGroup
    }
}

class AnActionEvent(val project: Project?, val presentation: Presentation)

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
    }

    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class ActionGroup : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(private vararg val actions: AnAction) : ActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = arrayOf(*actions)
}

/** Updates [action] and returns its event, whose presentation tells whether it is shown and enabled. */
internal fun updated(action: AnAction, project: Project?) =
    AnActionEvent(project, action.templatePresentation.clone()).also { action.update(it) }

/** Runs [action] if its update leaves it enabled. */
internal fun perform(action: AnAction, project: Project?) {
    val e = updated(action, project)
    if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
}

/** Menu items of [actions]: popup groups become submenus, other groups are inlined, hidden ones left out. */
internal fun menuItems(actions: Array<AnAction>, project: Project?): List<JMenuItem> = actions.flatMap { action ->
    val e = updated(action, project)
    when {
        !e.presentation.isVisible -> emptyList()
        action is ActionGroup && !e.presentation.isPopupGroup -> menuItems(action.getChildren(e), project)
        action is ActionGroup -> listOf(JMenu(e.presentation.text).apply {
            menuItems(action.getChildren(e), project).forEach { add(it) }
            isEnabled = e.presentation.isEnabled
        })
        else -> listOf(JMenuItem(e.presentation.text, e.presentation.icon).apply {
            isEnabled = e.presentation.isEnabled
            addActionListener { action.actionPerformed(e) }
        })
    }
}
