/*
 * Status bar (job 8) in the dev Java course, driven by the dev realtime signals: the course label
 * names the course, or the lesson in progress, and asks the status bar to update; the teacher-control
 * pill shows who controls the lesson; the timer pill counts down a running quiz in the project that
 * owns it only. The pills are offered in course projects only.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle.message
import app.brinerix.intellij.dev.FakeRealtime
import app.brinerix.intellij.onEdt
import app.brinerix.intellij.session.DevCourse
import app.brinerix.intellij.session.DevCourse.Companion.await
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidgetFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StatusBarWidgetsTest {
    private val updates = CopyOnWriteArrayList<String>()
    private val statusBar = object : StatusBar {
        override fun updateWidget(widgetID: String) {
            updates += widgetID
        }
    }

    /** The pill's label, installed as the status bar installs it; the factory offers it in course projects only. */
    private fun pill(factory: StatusBarWidgetFactory, project: Project = dev.project): JLabel {
        assertEquals(true to false, factory.isAvailable(dev.project) to factory.isAvailable(foreign))
        val widget = factory.createWidget(project) as CustomStatusBarWidget
        widget.install(statusBar)
        return widget.getComponent() as JLabel
    }

    @Test
    fun `the course label names the course or the lesson in progress`() {
        val widget = BrinerixStatusBarWidgetFactory().createWidget(dev.project) as BrinerixStatusBarWidget
        widget.install(statusBar)
        assertEquals(message("status.course", "Java Basics"), widget.getText())
        assertEquals(message("status.outside"), (BrinerixStatusBarWidgetFactory().createWidget(foreign) as BrinerixStatusBarWidget).getText())

        FakeRealtime.lessonStarted()
        await("lesson label") { BrinerixStatusBarWidgetFactory.ID in updates && widget.getText() == message("status.lesson") }
        FakeRealtime.lessonEnded()
        await("course label") { widget.getText() == message("status.course", "Java Basics") }
    }

    @Test
    fun `the control pill shows the teacher in control`() {
        val label = pill(BrinerixControlWidgetFactory())
        assertFalse(onEdt { label.isVisible })
        FakeRealtime.control(true)
        await("control pill") { onEdt { label.isVisible && label.text == message("control.by", "Jan Kowalski") } }
        FakeRealtime.control(false)
        await("no control pill") { onEdt { !label.isVisible } }
    }

    @Test
    fun `the timer pill counts down the quiz in the project that owns it`() {
        val label = pill(BrinerixTimerWidgetFactory())
        val elsewhere = pill(BrinerixTimerWidgetFactory(), foreign)
        FakeRealtime.quiz("STARTED")
        await("timer pill") { onEdt { label.isVisible && Regex("${message("timer.quiz")} \\d\\d:\\d\\d").matches(label.text) } }
        assertFalse(onEdt { elsewhere.isVisible })
    }

    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: Path
        lateinit var dev: DevCourse
        lateinit var foreign: Project

        @BeforeAll
        @JvmStatic
        fun openCourse() {
            dev = DevCourse.start(dir)
            foreign = ProjectUtil.openOrImport(Files.createDirectories(dir.resolve("foreign")), null, true)!!
        }
    }
}
