/*
 * Renders a one-line text for the project's course context and opens the Brinerix window on click.
 * The text is never cached: getText rebuilds it from CourseSession and LessonMode each time the
 * status bar asks. install listens to the project's CourseSession, to application-wide auth
 * changes and to LessonMode. Each of these only asks the status bar to re-query this widget by ID
 * on the UI thread. All three connections end with the widget.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.LessonMode
import app.brinerix.intellij.session.TaskWindows

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.Consumer

import java.awt.event.MouseEvent

/**
 * Status-bar context label: lesson, course project or outside a course.
 * Click shows the Brinerix window.
 */
class BrinerixStatusBarWidget(private val project: Project) :
    StatusBarWidget, StatusBarWidget.TextPresentation {

    private var statusBar: StatusBar? = null

    override fun ID(): String = "Brinerix.StatusBar"

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
        val update = {
            ApplicationManager.getApplication().invokeLater(
                { statusBar.updateWidget(ID()) }, ModalityState.any(),
            )
        }
        project.messageBus.connect(this)
            .subscribe(CourseSession.TOPIC, CourseSession.Listener { update() })
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(BrinerixEvents.TOPIC,
                object : BrinerixEvents {
                    override fun authChanged() = update()
                })
        // Lesson start/end changes the label.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LessonMode.TOPIC,
                LessonMode.Listener { update() })
    }

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getText(): String {
        val session = CourseSession.get(project)
        // The loaded course title wins, and the marker title is the fallback. If both are null,
        // the course branch cannot match.
        val title = session.course?.title ?: session.marker?.title
        // The order matters. In an active course project with a lesson and the title "X", the
        // result is status.lesson, not status.course. Outside an active course project, the result
        // is status.outside even during a lesson.
        return when {
            // In a lesson: say it outright, no course title needed.
            session.isActiveCourseProject() &&
                LessonMode.get().lesson != null ->
                BrinerixBundle.message("status.lesson")
            session.isActiveCourseProject() && title != null ->
                BrinerixBundle.message("status.course", title)
            else -> BrinerixBundle.message("status.outside")
        }
    }

    override fun getTooltipText(): String = BrinerixBundle.message("plugin.name")

    /**
     * 0.0f left-aligns the text within the widget.
     */
    override fun getAlignment(): Float = 0.0f

    override fun getClickConsumer(): Consumer<MouseEvent> =
        Consumer { TaskWindows.showBrinerix(project) }

    /**
     * Only the stored reference is dropped here; the bus connections end through the disposable
     * passed to connect.
     */
    override fun dispose() {
        statusBar = null
    }
}
