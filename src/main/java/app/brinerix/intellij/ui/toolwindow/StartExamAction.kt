/*
 * Toolbar action that asks for confirmation through TaskActions before starting the exam currently
 * selected in the panel.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.ui.task.TaskActions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Starts the selected exam; shown only when the selected exam can be started. */
internal class StartExamAction(private val panel: BrinerixPanel, text: String)
    : DumbAwareAction(text) {

    /**
     * Update reads the panel's selection and start check on the EDT rather than on a background
     * thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val exam = panel.selectedExam()
        e.presentation.isEnabledAndVisible = exam != null && panel.canStart(exam)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The selection is read again at click time, so if it was cleared after the last update,
        // the action does nothing.
        TaskActions.confirmStartExam(panel.project, panel.selectedExam() ?: return)
    }
}
