/*
 * Stand-in for the IntelliJ Platform: tool windows. Each project frame shows its tool windows as
 * tabs of one side pane (ToolWindowManager.pane); a tool window is a header with its title, title
 * actions and gear menu above its contents.
 */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.menuItems
import com.intellij.openapi.actionSystem.perform
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
    suspend fun isApplicableAsync(project: Project): Boolean = true
    fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow internal constructor(val id: String, val project: Project, private val manager: ToolWindowManager) {
    val contentManager = ContentManager()
    val disposable: Disposable = Disposer.newDisposable()
    private var gearActions: ActionGroup? = null
    private val gear = JButton("\u22ee").apply {
        isVisible = false
        addActionListener {
            val popup = JPopupMenu()
            menuItems(gearActions!!.getChildren(null), project).forEach { popup.add(it) }
            popup.show(this, 0, height)
        }
    }
    private val titleActions = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply { add(gear) }
    internal val component = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(2, 6)
            add(JLabel(id).apply { font = font.deriveFont(Font.BOLD) }, BorderLayout.WEST)
            add(titleActions, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(contentManager.component, BorderLayout.CENTER)
    }

    /**
     * Only the selected tab counts as visible, so at most one tool window per project is visible,
     * while the platform can show several at once.
     */
    val isVisible: Boolean get() = manager.pane.selectedComponent === component

    fun setTitleActions(actions: List<AnAction>) {
        titleActions.removeAll()
        for (action in actions) {
            titleActions.add(JButton(action.templatePresentation.text).apply {
                toolTipText = action.templatePresentation.description
                addActionListener { perform(action, project) }
            })
        }
        titleActions.add(gear)
        titleActions.revalidate()
    }

    fun setAdditionalGearActions(group: ActionGroup?) {
        gearActions = group
        gear.isVisible = group != null
    }

    fun show(runnable: Runnable? = null) {
        manager.pane.selectedComponent = component
        runnable?.run()
    }

    /**
     * autoFocusContents and forced are ignored and focus is not moved; the platform's activate
     * also focuses the tool window.
     */
    fun activate(runnable: Runnable?, autoFocusContents: Boolean = true, forced: Boolean = true) = show(runnable)
}

class ToolWindowManager private constructor() {
    private val windows = LinkedHashMap<String, ToolWindow>()
    internal val pane = JTabbedPane()
    internal val toolWindows: Collection<ToolWindow> get() = windows.values

    fun getToolWindow(id: String?): ToolWindow? = windows[id]

    internal fun register(id: String, project: Project) =
        ToolWindow(id, project, this).also {
            windows[id] = it
            pane.addTab(id, it.component)
        }

    companion object {
        private val managers = ConcurrentHashMap<Project, ToolWindowManager>()

        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = managers.getOrPut(project) { ToolWindowManager() }

        internal fun remove(project: Project) = managers.remove(project)
    }
}
