/*
 * Brinerix tool window (job 7): in the dev Java course the panel shows the course combo, the lesson
 * tree with search and filters, the progress and, after a failed refresh, the warning strip over
 * the old tree; choosing another course in the combo opens its project. Outside a course it offers
 * the courses, and signed out or without a school it shows the sign-in and school prompts.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle.message
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.click
import app.brinerix.intellij.onEdt
import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.DevCourse
import app.brinerix.intellij.session.DevCourse.Companion.await
import app.brinerix.intellij.shown
import app.brinerix.intellij.texts
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.SearchTextField
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BrinerixPanelTest {
    private val session get() = dev.session

    private fun JComponent.awaitShows(vararg texts: String) =
        await(texts.joinToString()) { texts().let { shown -> texts.all { t -> shown.any { t in it } } } }

    private fun JComponent.taskKeys(): List<String> = onEdt {
        val root = shown().filterIsInstance<JTree>().single().model.root as DefaultMutableTreeNode
        root.preorderEnumeration().toList().mapNotNull { ((it as DefaultMutableTreeNode).userObject as? BrinerixPanel.TaskRow)?.task?.taskKey }
    }

    @Test
    fun `the course view shows the lesson tree with search, filters, progress and warning strip`() {
        val panel = onEdt { BrinerixPanel(dev.project, Disposer.newDisposable()) }
        val tasks = session.tree!!.tasks
        val passed = tasks.filter { it.status.done }
        panel.awaitShows(message("tree.progress", passed.size, tasks.size), "${message("filter.passed")} ${passed.size}")
        assertEquals(listOf("sum-array", "max-element", "count-even", "reverse-string", "sum-positive"), panel.taskKeys())
        val combo = onEdt { panel.shown().filterIsInstance<JComboBox<*>>().single() }
        assertEquals(session.courses, onEdt { (0 until combo.itemCount).map { combo.getItemAt(it) } })
        assertEquals(session.course, onEdt { combo.selectedItem })

        val search = onEdt { panel.shown().filterIsInstance<SearchTextField>().single() }
        onEdt { search.text = "SUM" }
        assertEquals(listOf("sum-array", "sum-positive"), panel.taskKeys())
        onEdt { search.text = "" }
        panel.click("${message("filter.passed")} ${passed.size}")
        assertEquals(passed.map { it.taskKey }, panel.taskKeys())
        panel.click(message("filter.all"))
        // A search that matches nothing, once cleared, leaves the lessons expanded by the default rule.
        val tree = onEdt { panel.shown().filterIsInstance<JTree>().single() }
        onEdt { search.text = "no such task" }
        onEdt { search.text = "" }
        assertTrue(onEdt { tree.isExpanded(0) })

        // With a task open, choosing the exam in the tree keeps the exam shown.
        dev.open("max-element")
        onEdt {
            val root = tree.model.root as DefaultMutableTreeNode
            tree.selectionPath = TreePath(root.depthFirstEnumeration().toList().map { it as DefaultMutableTreeNode }.first { it.userObject is BrinerixPanel.ExamRow }.path)
        }
        onEdt { }
        assertEquals("dev-exam", session.selectedExam?.examKey)

        // A failed refresh keeps the tree under the warning strip; its Retry loads again.
        System.setProperty("brinerix.dev.offline", "true")
        try {
            session.refresh()
            panel.awaitShows(message("state.offline"))
        } finally {
            System.clearProperty("brinerix.dev.offline")
        }
        assertEquals(tasks.size, panel.taskKeys().size)
        panel.click(message("action.retry"))
        await("strip hidden") { session.load == CourseSession.Load.READY && message("state.offline") !in panel.texts() }

        // The other course has a project: choosing it in the combo opens it, and the combo stays on this course.
        val algo = Files.createDirectories(dir.resolve("projects/algorithms"))
        CourseMarker.write(algo, CourseMarker("dev-school", "dev-course-algo", "dev-student", "i2", "algorithms", "Algorithms"))
        onEdt {
            combo.firePopupMenuWillBecomeVisible()
            combo.selectedItem = session.courses.first { it.courseId == "dev-course-algo" }
            combo.firePopupMenuWillBecomeInvisible()
        }
        await("algorithms project") { ProjectManager.getInstance().openProjects.any { it.basePath == FileUtil.toSystemIndependentName(algo.toString()) } }
        assertEquals(session.course, onEdt { combo.selectedItem })
    }

    @Test
    fun `outside a course it offers the courses, and it asks to sign in and to choose a school`() {
        val foreign = ProjectUtil.openOrImport(Files.createDirectories(dir.resolve("foreign")), null, true)!!
        val panel = onEdt { BrinerixPanel(foreign, Disposer.newDisposable()) }
        panel.awaitShows(message("foreign.title"), *session.courses.flatMap { listOf(it.title, message("tree.progress", it.tasksPassed, it.tasksTotal)) }.toTypedArray())

        val auth = AuthService.get()
        auth.signOut()
        panel.awaitShows(message("tw.signed.out"), message("welcome.login.button"))
        auth.signIn()
        panel.awaitShows(message("school.choose.title"), message("school.choose.action"))
        auth.selectTenant("dev-school")
        await("course tree") { session.load == CourseSession.Load.READY && session.tree != null }
    }

    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: Path
        lateinit var dev: DevCourse

        @BeforeAll
        @JvmStatic
        fun openCourse() {
            System.setProperty("brinerix.projects.root", dir.resolve("projects").toString())
            dev = DevCourse.start(dir)
        }
    }
}
