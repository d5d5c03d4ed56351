/*
 * Two public entry points map fixed tool window ids onto one private helper, which queues the
 * activation for later.
 */
package app.brinerix.intellij.session

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Activates the Brinerix tool windows later on the application's event queue, skipping disposed
 * projects.
 */
object TaskWindows {
    const val BRINERIX_ID = "Brinerix"
    const val TASK_ID = "Brinerix.Task"

    fun showTask(project: Project) = show(project, TASK_ID)

    fun showBrinerix(project: Project) = show(project, BRINERIX_ID)

    private fun show(project: Project, id: String) {
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            // A project with no tool window registered under this id is skipped without error, and
            // activation neither runs a callback nor moves focus into the window.
            ToolWindowManager.getInstance(project).getToolWindow(id)?.activate(null, false, false)
        }
    }
}
