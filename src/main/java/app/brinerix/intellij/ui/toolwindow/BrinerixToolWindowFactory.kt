/*
 * Builds the tool window's content: one unnamed, non-lockable tab holding a BrinerixPanel, a
 * refresh button in the title bar, and a gear menu with info, school-change and sign-out entries.
 * Every action looks up CourseSession or AuthService each time it runs or updates, rather than
 * keeping a reference, so it always acts on current state. The panel receives the tool window's
 * disposable, so its cleanup follows the tool window's lifetime.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.TaskTab
import app.brinerix.intellij.ui.SignIn

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class BrinerixToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val content = toolWindow.contentManager.factory.createContent(
            BrinerixPanel(project, toolWindow.disposable), /* displayName = */ null, /* isLockable = */ false,
        )
        toolWindow.contentManager.addContent(content)

        toolWindow.setTitleActions(listOf(object : DumbAwareAction(
            BrinerixBundle.message("action.refresh"), null, AllIcons.Actions.Refresh
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                // Refresh hands off entirely to the project's CourseSession. It has no update
                // override, so it is always enabled.
                CourseSession.get(project).refresh()
            }
        }))

        // Actions of the tool window's gear menu.
        toolWindow.setAdditionalGearActions(DefaultActionGroup(
            // Switches the course view to its info tab.
            object : DumbAwareAction(BrinerixBundle.message("action.info")) {
                override fun actionPerformed(e: AnActionEvent) {
                    val session = CourseSession.get(project)
                    // This repeats update's check because the course view can close between the
                    // menu update and the click.
                    if (session.view != null) session.selectTab(TaskTab.INFO)
                }

                override fun update(e: AnActionEvent) {
                    // The entry is hidden entirely, not just disabled, while no course view is
                    // open.
                    e.presentation.isEnabledAndVisible = CourseSession.get(project).view != null
                }

                // Update only reads session state, so it runs on a background thread instead of
                // the EDT.
                override fun getActionUpdateThread() = ActionUpdateThread.BGT
            },
             object : DumbAwareAction(BrinerixBundle.message("school.change")) {
                override fun actionPerformed(e: AnActionEvent) {
                    SignIn.chooseSchool(project)
                }

                // Only the enabled flag is set, so the entry stays visible but greyed out. A
                // missing account or membership list counts as 0, and a single membership gives 1
                // > 1, which is false.
                override fun update(e: AnActionEvent) {
                    // Only offered when there's an actual choice to make.
                    e.presentation.isEnabled = (AuthService.get().account?.memberships?.size ?: 0) > 1
                }

                override fun getActionUpdateThread() = ActionUpdateThread.BGT
            },
            object : DumbAwareAction(BrinerixBundle.message("action.sign.out")) {
                // With no update override, sign-out is always shown and enabled, whatever the
                // current account state.
                override fun actionPerformed(e: AnActionEvent) = AuthService.get().signOut()
            },
        ))
    }
}
