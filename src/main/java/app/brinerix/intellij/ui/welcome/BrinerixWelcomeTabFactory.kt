/*
 * Adds one tab to the IDE welcome screen, with the plugin's name and logo as the tab label and a
 * courses panel as its content. The panel is created on first use with the screen's parent
 * disposable. Each time the screen asks the tab to update, the panel reloads.
 */
package app.brinerix.intellij.ui.welcome

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.ui.BrinerixIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import javax.swing.SwingConstants

class BrinerixWelcomeTabFactory : WelcomeTabFactory {

    override fun createWelcomeTabs(welcomeScreen: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab> =
        listOf(tab(parentDisposable))

    private fun tab(parent: Disposable): WelcomeScreenTab = object : WelcomeScreenTab {

        private val key = JBLabel(BrinerixBundle.message("plugin.name"), BrinerixIcons.Logo, SwingConstants.LEFT).apply {
            border = JBUI.Borders.empty(0, 2)
        }

        // Lazy, so no panel is built until getAssociatedComponent or updateComponent first reads
        // it; every later call gets that same panel.
        private val panel by lazy { WelcomeCoursesPanel(parent) }

        // The container argument is ignored, and every call returns the same label.
        override fun getKeyComponent(parent: JComponent): JComponent = key

        override fun getAssociatedComponent(): JComponent = panel

        override fun updateComponent() = panel.reload()
    }
}
