/*
 * Stand-in for the IntelliJ Platform: the frame of an open project. The editor area sits on the
 * left, the plugin's tool windows as tabs on the right, notifications and the status bar with the
 * plugin's widgets at the bottom; the menus hold Save All, Settings, Close Project and the Tools
 * actions. Closing it closes the project and shows the welcome frame when no project is left.
 */
package com.intellij.openapi.wm.impl

import com.intellij.ide.plugins.PluginXml
import com.intellij.notification.NotificationArea
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.menuItems
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.KeyStroke
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

class ProjectFrame private constructor(override val project: Project) : IdeFrame {
    private val frame = JFrame(project.name)
    private val widgets = LinkedHashMap<String, Pair<StatusBarWidget, JLabel?>>()
    private val statusBar = object : JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)), StatusBar {
        override fun updateWidget(widgetID: String) {
            val (widget, label) = widgets[widgetID] ?: return
            (widget.getPresentation() as? StatusBarWidget.TextPresentation)?.let {
                // getAlignment is never read here and only text presentations get text and
                // tooltip; the platform aligns the widget's text by it.
                label?.text = it.getText()
                label?.toolTipText = it.getTooltipText()
            }
            revalidate()
            repaint()
        }
    }

    init {
        val toolWindows = ToolWindowManager.getInstance(project)
        for (e in PluginXml.extensions("com.intellij.toolWindow")) {
            val factory = PluginXml.newInstance(e.getAttribute("factoryClass")) as ToolWindowFactory
            if (!factory.shouldBeAvailable(project) || !runBlocking { factory.isApplicableAsync(project) }) continue
            // Each applicable factory fills its tool window as soon as the frame is built, while
            // the platform calls createToolWindowContent only when that tool window is first
            // shown.
            factory.createToolWindowContent(project, toolWindows.register(e.getAttribute("id"), project))
        }
        for (e in PluginXml.extensions("com.intellij.statusBarWidgetFactory")) {
            val factory = PluginXml.newInstance(e.getAttribute("implementation")) as StatusBarWidgetFactory
            if (factory.isAvailable(project)) addWidget(factory.createWidget(project))
        }
        val notifications = NotificationArea().also { NotificationArea.areas[project] = it }

        frame.jMenuBar = JMenuBar().apply {
            add(JMenu("File").apply {
                add(item("Save All", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK)) { FileDocumentManager.getInstance().saveAllDocuments() })
                add(item("Settings\u2026", null) { ShowSettingsUtil.getInstance().showSettingsDialog(project) })
                add(item("Close Project", null) { frame.dispose() })
            })
            add(JMenu("Tools").apply {
                addMenuListener(object : MenuListener {
                    override fun menuSelected(e: MenuEvent) {
                        removeAll()
                        menuItems(toolsActions, project).forEach { add(it) }
                    }
                    override fun menuDeselected(e: MenuEvent) {}
                    override fun menuCanceled(e: MenuEvent) {}
                })
            })
        }
        frame.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, FileEditorManager.getInstance(project).component, toolWindows.pane).apply {
            resizeWeight = 0.6
        }, BorderLayout.CENTER)
        frame.contentPane.add(JPanel(BorderLayout()).apply {
            add(notifications, BorderLayout.NORTH)
            add(statusBar, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = close()
        })
        publishActivation(frame, this)
        frame.setSize(1280, 800)
        frame.setLocationRelativeTo(null)
    }

    private fun addWidget(widget: StatusBarWidget) {
        val label = if (widget is CustomStatusBarWidget) null else JLabel()
        (widget.getPresentation() as? StatusBarWidget.TextPresentation)?.getClickConsumer()?.let { click ->
            label?.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = click.consume(e)
            })
        }
        widgets[widget.ID()] = widget to label
        statusBar.add((widget as? CustomStatusBarWidget)?.getComponent() ?: label)
        widget.install(statusBar)
        statusBar.updateWidget(widget.ID())
    }

    private fun close() {
        frames.remove(project)
        NotificationArea.areas.remove(project)
        widgets.values.forEach { Disposer.dispose(it.first) }
        ToolWindowManager.getInstance(project).toolWindows.forEach { Disposer.dispose(it.disposable) }
        ToolWindowManager.remove(project)
        FileEditorManager.remove(project)
        ProjectManager.getInstance().closeProject(project)
        if (ProjectManager.getInstance().openProjects.isEmpty()) WelcomeFrame.show()
    }

    companion object {
        private val frames = HashMap<Project, ProjectFrame>()

        /** The actions and groups registered with add-to-group ToolsMenu. */
        private val toolsActions: Array<AnAction> by lazy {
            PluginXml.actions.filter { e -> children(e, "add-to-group").any { it.getAttribute("group-id") == "ToolsMenu" } }
                .map(::action).toTypedArray()
        }

        private fun action(e: Element): AnAction {
            val action = if (e.getAttribute("class").isNotEmpty()) PluginXml.newInstance(e.getAttribute("class")) as AnAction
                else DefaultActionGroup(*children(e, "action").map(::action).toTypedArray())
            // Only text and popup are read from the element; description, icon and id are not,
            // unlike the platform's action registration from plugin.xml.
            if (e.hasAttribute("text")) action.templatePresentation.text = e.getAttribute("text")
            if (e.getAttribute("popup") == "true") action.templatePresentation.isPopupGroup = true
            return action
        }

        private fun children(e: Element, tag: String) =
            (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

        /** Shows the project's frame, building it the first time. */
        @JvmStatic
        fun open(project: Project) {
            frames.getOrPut(project) { ProjectFrame(project) }.frame.apply { isVisible = true; toFront() }
            WelcomeFrame.hide()
        }
    }
}

private fun item(text: String, key: KeyStroke?, action: () -> Unit) =
    JMenuItem(text).apply {
        accelerator = key
        addActionListener { action() }
    }

/** Publishes ApplicationActivationListener when focus comes to [window] from outside the IDE or leaves for outside. */
internal fun publishActivation(window: JFrame, ideFrame: IdeFrame) {
    val publisher = { ApplicationManager.getApplication().messageBus.syncPublisher(ApplicationActivationListener.TOPIC) }
    window.addWindowListener(object : WindowAdapter() {
        override fun windowActivated(e: WindowEvent) {
            IdeFocusManager.getGlobalInstance().lastFocusedFrame = ideFrame
            if (e.oppositeWindow == null) publisher().applicationActivated(ideFrame)
        }

        override fun windowDeactivated(e: WindowEvent) {
            if (e.oppositeWindow == null) publisher().applicationDeactivated(ideFrame)
        }
    })
}
