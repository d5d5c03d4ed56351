/*
 * Supplies the context label for every project, because isAvailable keeps its default, under the
 * id "Brinerix.StatusBar", which matches the widget's ID(). Each widget is bound to the project it
 * was created for.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class BrinerixStatusBarWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = ID
    override fun getDisplayName(): String = BrinerixBundle.message("plugin.name")
    override fun createWidget(project: Project): StatusBarWidget = BrinerixStatusBarWidget(project)

    companion object { const val ID = "Brinerix.StatusBar" }
}
