/*
 * Base for editor actions that derive their visibility and enablement from the project's course
 * session on every update.
 */
package app.brinerix.intellij.actions

import app.brinerix.intellij.session.CourseSession

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** A task-editor action. Shown only in a course project (one with a course marker), and enabled there
 *  only for a downloaded task of the active course project while the session is not busy. */
abstract class TaskEditorAction : DumbAwareAction() {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Without a project the session is null, so the action is both hidden and disabled.
        val session = e.project?.let { CourseSession.get(it) }
        val inCourseProject = session?.marker != null
        e.presentation.isEnabledAndVisible = inCourseProject
        // This line must come after the previous one: it keeps the visibility from the marker
        // check and narrows only the enabled flag.
        e.presentation.isEnabled = session != null && session.isActiveCourseProject() && session.view?.downloaded == true && !session.busy
    }
}
