/*
 * Builds the task tool window only for projects whose CourseSession has a marker, choosing a JCEF
 * or Swing TaskViewComponent. Changes to the project session re-render the view. It shows the
 * selected exam's start panel when an exam is selected and the task view otherwise. App-wide timer
 * events only refresh the clock. Both subscriptions are tied to the tool window's disposable, so
 * they end when it does.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.timed.ActiveSession
import app.brinerix.intellij.timed.Countdown
import app.brinerix.intellij.timed.TimedSessions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.jcef.JBCefApp

/**
 * Renders the current task into the tool window. Prefers JCEF and falls back to Swing
 * where JCEF is unsupported or fails to start.
 */
class TaskToolWindowFactory : ToolWindowFactory, DumbAware {

    override suspend fun isApplicableAsync(project: Project): Boolean =
        CourseSession.get(project).marker != null

    /**
     * If JCEF is unsupported, the lambda yields null and the Swing view is used without logging.
     * If it throws, the failure is logged before falling back.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // Creating the JCEF view can fail, so degrade to Swing instead of breaking the
        // whole window.
        val view: TaskViewComponent =
            runCatching { if (JBCefApp.isSupported()) JcefTaskView(project, toolWindow.disposable) else null }
                .onFailure { Logger.getInstance(TaskToolWindowFactory::class.java).warn("Brinerix: JCEF task view failed, using the Swing view", it) }
                .getOrNull()
                ?: SwingTaskView(project)

        toolWindow.contentManager.apply {
            addContent(factory.createContent(view.component, null, false))
        }

        val session = CourseSession.get(project)
        project.messageBus.connect(toolWindow.disposable).subscribe(CourseSession.TOPIC, CourseSession.Listener {
            // The render is deferred, so the project may be disposed by the time it runs.
            // ModalityState.any lets it run even while a modal dialog, such as the confirmation
            // prompts, is open.
            ApplicationManager.getApplication().invokeLater({
                if (!project.isDisposed) render(view, session, project)
            }, ModalityState.any())
        })

        // Timer events are published app-wide; ignore them once this project is disposed.
        ApplicationManager.getApplication().messageBus
            .connect(toolWindow.disposable)
            .subscribe(TimedSessions.TOPIC, TimedSessions.Listener { active, countdown ->
                if (!project.isDisposed) view.timer(timerView(project, active, countdown))
            })

        // Listeners fire only on later changes, so the first content is drawn here.
        render(view, session, project)
    }

    private fun render(view: TaskViewComponent, session: CourseSession, project: Project) {
        val selected = session.selectedExam
        // Both branches call timerView with its defaults, reading the current active session and
        // countdown from TimedSessions.
        if (selected != null) view.exam(selected, TaskActions.canStartExam(selected), timerView(project))
        else view.render(session.view, timerView(project))
    }

    companion object {
        /**
         * Only a session that exists, has a countdown, *and belongs to this project's
         * course session*.
         */
        fun timerView(
            project: Project,
            active: ActiveSession? = TimedSessions.get().active,
            countdown: Countdown? = TimedSessions.get().controller.countdown(),
        ): TimerView? {
            // Callers on the render path omit the arguments, while the timer listener passes the
            // values carried by the event.
            val session = active ?: return null
            if (countdown == null || !CourseSession.get(project).ownsSession(session)) return null
            // A timer started for another project's course session yields null here, so that
            // project's window shows no clock. The session's submitted flag becomes handedIn.
            return TimerView(session.kind, countdown, session.submitted)
        }
    }
}
