/*
 * Opening a task of the dev course (job 9): CourseSession.selectTask downloads the bundle with the
 * student's saved code restored, registers the module, opens the main file and shows the
 * description; a task changed on the server since its download is downloaded again.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.java.PomModules
import app.brinerix.intellij.project.CourseLayout
import com.intellij.openapi.fileEditor.FileEditorManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Both tests share one course that openCourse opens once; each test opens its own task, so the
 * tests do not rely on each other's steps.
 */
class OpenTaskTest {

    @Test
    fun `opening a task downloads it with the saved code and shows it`() {
        val saved = "package maxelement;\n\npublic class Solution {\n    public static int max(int[] numbers) {\n        return 42;\n    }\n}\n"
        // The submission is recorded before the task is first opened, so the download has saved
        // code to restore; it carries no test outcomes.
        DevCourse.submitted("dev-asg-max-element", mapOf("src/main/java/maxelement/Solution.java" to saved), emptyList())

        dev.open("max-element")
        val editors = FileEditorManager.getInstance(dev.project)
        // The main file opens in the background, so the test polls for a selected file.
        DevCourse.await("main file in the editor") { editors.selectedFiles.isNotEmpty() }

        val module = dev.root.resolve("lesson-01/max-element")
        assertEquals(saved, Files.readString(module.resolve("src/main/java/maxelement/Solution.java")))
        // The test sources come from the task bundle, beside the restored solution.
        assertTrue(Files.isRegularFile(module.resolve("src/test/java/maxelement/MaxElementTest.java")))
        // Registering the module adds its path to the modules of the root pom.xml.
        assertTrue("lesson-01/max-element" in PomModules.modules(Files.readString(dev.root.resolve("pom.xml"))))
        assertEquals(module.resolve("src/main/java/maxelement/Solution.java").toString(), editors.selectedFiles.single().path)
        val view = dev.session.view!!
        assertTrue(view.descriptionMarkdown!!.startsWith("# Largest element"), view.descriptionMarkdown)
        assertEquals(listOf("MaxElementTest"), view.manifest!!.visibleTests)
        // max-element is shown as the second of the two tasks in its lesson.
        assertEquals(2 to 2, view.indexInLesson to view.countInLesson)
    }

    @Test
    fun `a task changed on the server is downloaded again and keeps the student's code`() {
        // reverse-string was updated on the server (updatedAt in 2030), after any download.
        dev.open("reverse-string")
        // The task's module path and download time are read from the task metadata that
        // CourseLayout keeps under the project root.
        val layout = CourseLayout(dev.root)
        val module = dev.root.resolve(layout.readMeta("reverse-string")!!.modulePath)
        val solution = module.resolve("src/main/java/reversestring/Solution.java")
        val test = module.resolve("src/test/java/reversestring/ReverseStringTest.java")
        // The test file as it stands right after download is kept, to compare against the one from
        // the second download.
        val freshTest = Files.readString(test)
        // The solution gets the student's work and the test gets stale text, so the test can check
        // which files a new download replaces.
        Files.writeString(solution, "// the student's work\n")
        Files.writeString(test, "// an old version of the test\n")
        val before = layout.readMeta("reverse-string")!!.downloadedAt

        // Opening the task again finds it changed on the server and downloads it anew; the new
        // downloadedAt shows that the download ran.
        dev.open("reverse-string")
        DevCourse.await("second download") { layout.readMeta("reverse-string")!!.downloadedAt != before }

        assertTrue(dev.session.view!!.updated)
        // The test file is replaced from the server, while the solution keeps the student's edit.
        assertEquals(freshTest, Files.readString(test))
        assertEquals("// the student's work\n", Files.readString(solution))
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
