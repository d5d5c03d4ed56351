/*
 * Welcome tab (job 5): the tab's courses panel asks a signed-out user to sign in, then for a
 * school, then lists the courses with their progress and an open or create button per course;
 * a failed load shows its message with Retry, and signing out brings the sign-in prompt back.
 */
package app.brinerix.intellij.ui.welcome

import app.brinerix.intellij.BrinerixBundle.message
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.click
import app.brinerix.intellij.onEdt
import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.session.DevCourse.Companion.await
import app.brinerix.intellij.shown
import app.brinerix.intellij.texts
import com.intellij.idea.StartupUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.wm.WelcomeScreen
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JProgressBar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WelcomeCoursesPanelTest {
    @TempDir lateinit var dir: Path

    /**
     * Each expected text must equal one of the shown texts exactly; being contained in a longer
     * text is not enough.
     */
    private fun JComponent.awaitShows(vararg texts: String) =
        await(texts.joinToString()) { texts().let { shown -> texts.all { it in shown } } }

    @Test
    fun `the tab leads from sign-in and school choice to the course list`() {
        // These properties are set before StartupUtil.start(), so the IDE uses the temp config,
        // system and projects directories with brinerix.dev switched on.
        System.setProperty("idea.config.path", dir.resolve("config").toString())
        System.setProperty("idea.system.path", dir.resolve("system").toString())
        System.setProperty("brinerix.projects.root", dir.resolve("projects").toString())
        System.setProperty("brinerix.dev", "true")
        StartupUtil.start()
        // The factory yields exactly one tab, made here with an empty WelcomeScreen and a fresh
        // disposable. Its component is the courses panel.
        val tab = BrinerixWelcomeTabFactory().createWelcomeTabs(object : WelcomeScreen {}, Disposer.newDisposable()).single()
        val panel = onEdt { tab.getAssociatedComponent() }
        // While signed out, the panel shows only the sign-in prompt.
        panel.awaitShows(message("welcome.login.title"), message("welcome.login.button"))

        val auth = AuthService.get()
        auth.signIn()
        panel.awaitShows(message("school.choose.title"), message("school.choose.action"))

        // One course already has a project under the projects root, the other has none yet.
        val java = Files.createDirectories(dir.resolve("projects/java-basics"))
        // The marker is written before the school is chosen, so the first course list already
        // finds the java-basics project.
        CourseMarker.write(java, CourseMarker("dev-school", "dev-course-java", auth.account!!.userId, "i1", "java-basics", "Java Basics"))
        auth.selectTenant("dev-school")
        val courses = CodeTasksApi.get().courses()
        // The destructuring expects the Java course first and the algorithms course second.
        val (javaCourse, algo) = courses
        // Expected texts in display order: the account and school line, then for each course its
        // title, its button and its meta line, then the school change link. The course with a
        // project gets open and its location; the other gets create and "no project".
        val list = listOf(
            "Dev Student \u00b7 Sample School",
            javaCourse.title, message("welcome.course.open"),
            message("welcome.course.meta", javaCourse.tasksPassed, javaCourse.tasksTotal, FileUtil.getLocationRelativeToUserHome(java.toString())),
            algo.title, message("welcome.course.create"),
            message("welcome.course.meta", algo.tasksPassed, algo.tasksTotal, message("welcome.course.no.project")),
            message("school.change"),
        )
        // Filtering keeps only the expected texts, so the comparison checks their order while
        // ignoring any other labels.
        await("course list") { panel.texts().filter { it in list } == list }
        // There must be one bar per course, in course order, with value = tasks passed and maximum
        // = tasks total.
        val bars = onEdt { panel.shown().filterIsInstance<JProgressBar>().map { it.value to it.maximum } }
        assertEquals(courses.map { it.tasksPassed to it.tasksTotal }, bars)

        // The offline property makes the refresh fail. It is cleared in finally so that the Retry
        // below loads normally.
        System.setProperty("brinerix.dev.offline", "true")
        try {
            panel.click(message("action.refresh"))
            panel.awaitShows(message("state.offline"), message("action.retry"))
        } finally {
            System.clearProperty("brinerix.dev.offline")
        }
        panel.click(message("action.retry"))
        panel.awaitShows(javaCourse.title, algo.title)

        // Signing out returns the panel to the sign-in button.
        panel.click(message("action.sign.out"))
        panel.awaitShows(message("welcome.login.button"))
    }
}
