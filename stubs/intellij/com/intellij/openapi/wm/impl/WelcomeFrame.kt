/*
 * Stand-in for the IntelliJ Platform: the welcome frame, shown when no project is open. It holds
 * the welcome tabs of the plugin's welcomeTabFactory entries (a tab is updated each time it is
 * selected), a Settings button and the notifications that belong to no project. Closing it ends
 * the IDE unless a project is open.
 */
package com.intellij.openapi.wm.impl

import com.intellij.ide.plugins.PluginXml
import com.intellij.notification.NotificationArea
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.WindowConstants
import kotlin.system.exitProcess

object WelcomeFrame : IdeFrame, WelcomeScreen {
    override val project: Project? get() = null
    private var frame: JFrame? = null
    private var disposable: Disposable? = null

    @JvmStatic
    fun show() {
        frame?.let { it.toFront(); return }
        val parent = Disposer.newDisposable().also { disposable = it }
        val tabs = JTabbedPane(JTabbedPane.LEFT)
        val welcomeTabs = mutableListOf<WelcomeScreenTab>()
        for (e in PluginXml.extensions("com.intellij.welcomeTabFactory")) {
            val factory = PluginXml.newInstance(e.getAttribute("implementation")) as WelcomeTabFactory
            for (tab in factory.createWelcomeTabs(this, parent)) {
                welcomeTabs += tab
                tabs.addTab(null, tab.getAssociatedComponent())
                tabs.setTabComponentAt(tabs.tabCount - 1, tab.getKeyComponent(tabs))
            }
        }
        tabs.addChangeListener { welcomeTabs.getOrNull(tabs.selectedIndex)?.updateComponent() }
        welcomeTabs.firstOrNull()?.updateComponent()

        val notifications = NotificationArea().also { NotificationArea.areas[null] = it }
        frame = JFrame("Welcome").apply {
            contentPane.add(tabs, BorderLayout.CENTER)
            contentPane.add(JPanel(BorderLayout()).apply {
                add(notifications, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                    add(JButton("Settings").apply { addActionListener { ShowSettingsUtil.getInstance().showSettingsDialog(null) } })
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    // Ends the JVM at once with exitProcess, where the platform quits through the
                    // application's own exit.
                    if (ProjectManager.getInstance().openProjects.isEmpty()) exitProcess(0)
                }
            })
            publishActivation(this, this@WelcomeFrame)
            setSize(900, 640)
            setLocationRelativeTo(null)
            isVisible = true
        }
    }

    /** Closes the frame when a project frame opens. */
    internal fun hide() {
        frame?.dispose()
        frame = null
        NotificationArea.areas.remove(null)
        disposable?.let { Disposer.dispose(it) }
        disposable = null
    }
}
