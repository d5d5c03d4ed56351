/*
 * Toolbar action that asks for confirmation through TaskActions before finishing an exam, offered
 * according to the panel's selected exam and its running state.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.ui.task.TaskActions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Finishes the running exam; shown only while the selected exam is running. */
internal class FinishExamAction(private val panel: BrinerixPanel, text: String)
    : DumbAwareAction(text) {

    /**
     * Update reads the panel's selection and running check on the EDT rather than on a background
     * thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val exam = panel.selectedExam()
        // Only offered when the selected exam is actually running.
        e.presentation.isEnabledAndVisible = exam != null && panel.isRunning(exam)
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Only the project is passed, so unlike the start action, the selected exam plays no part
        // in the click itself.
        TaskActions.confirmFinishExam(panel.project)
    }
}
