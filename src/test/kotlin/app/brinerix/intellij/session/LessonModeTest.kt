/*
 * Live lesson (job 16): the dev signals of a lesson show the tool window's lesson banner and the
 * teacher in control, an end for another lesson is ignored, and a task pushed by the teacher is
 * marked and announced with Open and Later; Open opens it.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.dev.FakeRealtime
import app.brinerix.intellij.ui.toolwindow.BrinerixPanel
import app.brinerix.intellij.ui.toolwindow.LessonBanner
import com.intellij.openapi.application.ApplicationManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Disposer
import java.awt.Container
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LessonModeTest {
    @TempDir lateinit var dir: Path

    /**
     * invokeAndWait runs the block on the event dispatch thread and blocks the caller until it
     * ends, which lets the test read Swing state safely. The unchecked cast is needed because
     * result is held as T?, and it also lets a T that is itself nullable come back as null.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: T? = null
        ApplicationManager.getApplication().invokeAndWait { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * This collects label texts depth first, in component order. JLabel is itself a Container, so
     * it has to be tested first; otherwise the label's children would be searched and its own text
     * would be lost.
     */
    private fun labels(c: Container): List<String> =
        c.components.flatMap { if (it is JLabel) listOf(it.text) else if (it is Container) labels(it) else emptyList() }

    @Test
    fun `a live lesson shows its banner and teacher control, and a pushed task is announced`() {
        val dev = DevCourse.start(dir)
        val parent = Disposer.newDisposable()
        // The panel is built on the event thread, and exactly one LessonBanner is expected among
        // its direct children.
        val banner = onEdt { BrinerixPanel(dev.project, parent).components.filterIsInstance<LessonBanner>().single() }
        // LessonMode.get takes no project, so the lesson state it returns is not bound to this
        // course's project.
        val mode = LessonMode.get()

        FakeRealtime.lessonStarted()
        // Visibility is read on the event thread inside the poll, because the banner is changed
        // there.
        DevCourse.await("banner") { onEdt { banner.isVisible } }
        val lesson = mode.lesson!!
        // The expected time range is formatted as HH:mm in the system zone; for example, an
        // instant at 09:00 UTC on a UTC system gives "Lesson 09:00".
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        val range = "Lesson ${hhmm.format(Instant.parse(lesson.startedAt))} - ${hhmm.format(Instant.parse(lesson.endsAt))}"
        // The banner shows two labels: the time range, then the lesson line that the dev lesson
        // signal carries.
        assertEquals(listOf(range, "Tablice w miejscu · Jan Kowalski"), onEdt { labels(banner) })

        FakeRealtime.control(true)
        // Teacher control is applied asynchronously; controlledBy then holds the name of the
        // teacher in control.
        DevCourse.await("teacher control") { mode.controlledBy == "Jan Kowalski" }

        // An end of another lesson leaves the live one alone.
        FakeRealtime.emit("lesson_ended", mapOf("lessonId" to "another-lesson"))
        // An empty block run with invokeAndWait waits until the event thread has handled all work
        // queued before it, so an end signal that was acted on would already show here.
        onEdt {}
        assertNotNull(mode.lesson)

        FakeRealtime.pushTask()
        // pushedFromLesson holds the assignment ids of tasks pushed during the lesson.
        DevCourse.await("pushed task") { "dev-asg-max-element" in dev.session.pushedFromLesson }
        DevCourse.await("notification") { Notification.notified.any { it.content == "Largest element (lesson 1)" } }
        val pushed = Notification.notified.single { it.content == "Largest element (lesson 1)" }
        assertEquals("Jane Example sent you a task", pushed.title)
        // The notification's actions come in this order, so actions[0] is Open.
        assertEquals(listOf("Open", "Later"), pushed.actions.map { it.templatePresentation.text })
        // Open selects the pushed task and expires the notification.
        (pushed.actions[0] as NotificationAction).actionPerformed(AnActionEvent(dev.project, Presentation()), pushed)
        // Open selects the task through the session, so the test waits for the view to show the
        // pushed assignment.
        DevCourse.await("pushed task opened") { dev.session.view?.task?.assignmentId == "dev-asg-max-element" }
        assertTrue(pushed.isExpired)

        FakeRealtime.lessonEnded()
        // Ending the lesson hides the banner and clears teacher control.
        DevCourse.await("banner hidden") { onEdt { !banner.isVisible } }
        assertNull(mode.controlledBy)
        // Disposing the parent releases the panel created under it.
        Disposer.dispose(parent)
    }
}
