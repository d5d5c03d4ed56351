/* Stand-in for the IntelliJ Platform: settings pages, and the settings dialog that shows the plugin's applicationConfigurable pages. */
package com.intellij.openapi.options

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JTabbedPane

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset() {}
}

abstract class BoundConfigurable(private val displayName: String) : Configurable {
    private var panel: DialogPanel? = null

    abstract fun createPanel(): DialogPanel

    override fun getDisplayName() = displayName
    override fun createComponent(): JComponent = createPanel().also { panel = it }
    override fun isModified() = panel?.isModified() == true
    override fun apply() { panel?.apply() }
    override fun reset() { panel?.reset() }
}

class ShowSettingsUtil private constructor() {
    /** One tab per page; OK applies the modified pages. */
    fun showSettingsDialog(project: Project?) {
        // Only the plugin's applicationConfigurable pages appear, and disposeUIResources is never
        // called; the platform's dialog also lists projectConfigurable pages and disposes each
        // page's UI.
        val pages = PluginXml.extensions("com.intellij.applicationConfigurable")
            .map { PluginXml.newInstance(it.getAttribute("instance")) as Configurable }
        val dialog = object : DialogWrapper(project) {
            init {
                title = "Settings"
                init()
            }

            override fun createCenterPanel() = JTabbedPane().apply {
                for (page in pages) {
                    addTab(page.getDisplayName(), page.createComponent())
                    page.reset()
                }
            }
        }
        if (dialog.showAndGet()) pages.filter { it.isModified() }.forEach { it.apply() }
    }

    companion object {
        private val instance = ShowSettingsUtil()
        @JvmStatic fun getInstance() = instance
    }
}
