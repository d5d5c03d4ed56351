/*
 * Hints, notes and the info tab of an open dev-course task (job 12), driven through the task
 * view's actions: hints stay closed until a failing local run is reported, then open one by one;
 * the notes tab shows the lesson's notes and tasks; the info tab renders its steps.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.ui.task.TaskActions
import app.brinerix.intellij.ui.task.TaskHtml
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Both tests share one course that openCourse opens once, so they run against the same session and
 * project.
 */
class HintsNotesTest {

    /**
     * These are getters, so each use reads the session's current view; view fails if no task view
     * exists yet.
     */
    private val session get() = dev.session
    private val view get() = session.view!!

    @Test
    fun `hints open after a failing local run and are revealed one by one`() {
        dev.open("sum-array")
        DevCourse.await("hints") { session.view?.hints != null }
        // Before any failing run is reported nothing can be revealed; the counter reads revealed
        // over total, here 0 of 2.
        assertFalse(view.hints!!.canReveal)
        assertEquals("0/2", view.hints!!.counter)

        // This reports a compiled local run of sum-array straight to telemetry, without running
        // any tests.
        TelemetryService.get(dev.project).localRun("dev-asg-sum-array", 1, 2, compiled = true)
        TaskActions.handle(dev.project, "tab:HINTS")
        // canReveal changes in the background, so the test polls for it instead of asserting at
        // once.
        DevCourse.await("hints unlocked") { view.hints!!.canReveal }

        // Each reveal opens one hint, so after one action exactly one hint is unlocked and the
        // counter reads 1/2.
        TaskActions.handle(dev.project, "hint-reveal")
        DevCourse.await("first hint") { view.hints!!.unlocked.isNotEmpty() }
        assertEquals(TaskTab.HINTS, view.tab)
        assertEquals("Keep a running total in a local variable that starts at 0.", view.hints!!.unlocked.single().text)
        assertEquals("1/2", view.hints!!.counter)
    }

    @Test
    fun `the notes tab shows the lesson notes and tasks and the info tab its steps`() {
        dev.open("count-even")
        TaskActions.handle(dev.project, "tab:NOTES")
        // The notes load in the background; loading turns false once the markdown is there.
        DevCourse.await("notes") { view.notes?.loading == false }
        assertTrue(view.notes!!.markdown!!.startsWith("# Loops and strings"), view.notes!!.markdown)
        // The lesson's tasks are listed in lesson order: count-even and then reverse-string.
        assertEquals(listOf("count-even", "reverse-string"), view.lessonTasks.map { it.taskKey })
        // The notes heading is rendered to HTML in the view's body.
        assertTrue("<h1>Loops and strings</h1>" in TaskHtml.body(view))

        TaskActions.handle(dev.project, "tab:INFO")
        // The tab is checked right after handle with no waiting, so the tab switch takes effect
        // inside the call.
        assertEquals(TaskTab.INFO, view.tab)
        assertTrue(BrinerixBundle.message("info.title") in TaskHtml.body(view))
    }

    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: Path
        lateinit var dev: DevCourse

        @BeforeAll
        @JvmStatic
        fun openCourse() {
            dev = DevCourse.start(dir)
        }
    }
}
