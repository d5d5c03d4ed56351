/*
 * Registers the timer status-bar widget under the id Brinerix.Timer. The platform is told it is
 * available for a project while that project's CourseSession has a non-null marker, and it builds
 * one BrinerixTimerWidget per project.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.session.CourseSession

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Factory for the timer status-bar widget — available only while the session has a marker. */
class BrinerixTimerWidgetFactory : StatusBarWidgetFactory {

  companion object {
    const val ID = "Brinerix.Timer"
  }

  override fun getId(): String = ID

  override fun getDisplayName(): String = BrinerixBundle.message("timer.widget")

  override fun isAvailable(project: Project): Boolean =
      CourseSession.get(project).marker != null

  override fun createWidget(project: Project): StatusBarWidget = BrinerixTimerWidget(project)
}
