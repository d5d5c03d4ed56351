/*
 * Create a course project (job 6), as the welcome tab's and tool window's create buttons do:
 * CourseProjects.openOrCreate unpacks the course's project zip into a new folder under the projects
 * root, writes the marker and .gitignore, fetches the dependencies with the Maven wrapper and opens
 * the project. A second click while it is being created does nothing, and a failed download leaves
 * the course free to be created again. An installed AI plugin is then offered to be turned off.
 */
package app.brinerix.intellij.project

import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.session.DevCourse
import app.brinerix.intellij.session.DevCourse.Companion.await
import app.brinerix.intellij.telemetry.TelemetryService
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CourseProjectsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `creating a course project unpacks, marks, prepares and opens it`() {
        System.setProperty("brinerix.projects.root", dir.resolve("projects").toString())
        val ai = TelemetryService.AI_PLUGIN_IDS.first()
        val xml = Files.createDirectories(dir.resolve("config/plugins/ai/META-INF")).resolve("plugin.xml")
        Files.writeString(xml, "<idea-plugin><id>$ai</id><name>Some AI</name></idea-plugin>")
        DevCourse.signedIn(dir)
        val projects = CourseProjects.get()
        val course = CodeTasksApi.get().courses().first { it.courseId == "dev-course-algo" }
        val changes = AtomicInteger()

        System.setProperty("brinerix.dev.offline", "true")
        try {
            projects.openOrCreate(course, null) { changes.incrementAndGet() }
            await("failed creation") { !projects.isCreating(course.courseId) }
        } finally {
            System.clearProperty("brinerix.dev.offline")
        }
        assertEquals(2, changes.get())

        // A folder named after the course key that is not this course's project is left alone.
        Files.createDirectories(dir.resolve("projects/algorithms"))
        projects.openOrCreate(course, null) { changes.incrementAndGet() }
        assertTrue(projects.isCreating(course.courseId))
        projects.openOrCreate(course, null) { changes.incrementAndGet() }
        val created = dir.resolve("projects/algorithms-2")
        await("project window", 300) {
            ProjectManager.getInstance().openProjects.any { it.basePath == FileUtil.toSystemIndependentName(created.toString()) }
        }
        await("end of creation") { !projects.isCreating(course.courseId) }
        assertEquals(4, changes.get())

        assertTrue(Files.isRegularFile(created.resolve("pom.xml")) && Files.isRegularFile(created.resolve("mvnw")))
        val marker = CourseMarker.read(created)!!
        assertEquals(CourseMarker("dev-school", course.courseId, "dev-student", marker.instanceId, "algorithms", course.title, "java-maven"), marker)
        assertEquals("target/\n.idea/\n.brinerix/tasks/\n", Files.readString(created.resolve(".gitignore")))
        assertTrue(TrustedProjects.isProjectTrusted(created))
        assertEquals(created, projects.cached(course.courseId))
        assertTrue(Files.readString(Path.of(PathManager.getLogPath(), "idea.log")).contains("dependency:go-offline in $created"))

        await("AI plugin offer") { Notification.notified.any { it.content.endsWith("Turn off Some AI?") } }
        val offer = Notification.notified.single { it.content.endsWith("Turn off Some AI?") }
        (offer.actions[0] as NotificationAction).actionPerformed(AnActionEvent(null, Presentation()), offer)
        assertEquals(listOf(ai), Files.readAllLines(dir.resolve("config/disabled_plugins.txt")))
    }
}
