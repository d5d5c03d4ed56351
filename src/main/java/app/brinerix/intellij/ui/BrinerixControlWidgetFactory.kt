/*
 * Registers the control pill under the id "Brinerix.Control", which matches the widget's own ID().
 * It offers the pill only when the project's CourseSession has a marker. createWidget builds a new
 * widget on each call and does not pass it the project.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.session.CourseSession

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

/**
 * "Controlled by" status pill, available only on a project that carries a
 * course marker.
 */
class BrinerixControlWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = ID
    override fun getDisplayName(): String = BrinerixBundle.message("control.widget")
    override fun isAvailable(project: Project): Boolean =
        CourseSession.get(project).marker != null
    override fun createWidget(project: Project): StatusBarWidget = BrinerixControlWidget()

    companion object { const val ID = "Brinerix.Control" }
}
