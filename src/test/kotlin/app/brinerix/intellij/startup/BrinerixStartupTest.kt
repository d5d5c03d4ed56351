/*
 * Start (job 1) against the backend stand-in: opening a course project runs BrinerixStartup, which
 * refreshes the session, starts telemetry on the task files, connects the realtime socket and gives
 * the project a JDK 25; a folder without a course marker gets none of it. The update repository is
 * added once, when the application frame is created, and not again after the user removed it.
 */
package app.brinerix.intellij.startup

import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.project.TaskMeta
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.DevCourse.Companion.await
import app.brinerix.intellij.session.LessonMode
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.update.PluginRepository
import app.brinerix.intellij.util.Zips
import app.brinerix.intellij.util.brinerixJson
import app.brinerix.standin.BackendStandIn
import com.intellij.ide.impl.ProjectUtil
import com.intellij.idea.StartupUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BrinerixStartupTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `opening a course project refreshes it and starts telemetry, realtime and the JDK`() {
        System.setProperty("idea.config.path", dir.resolve("config").toString())
        System.setProperty("idea.system.path", dir.resolve("system").toString())
        val server = BackendStandIn.start(0)
        val base = "http://127.0.0.1:${server.listeningPort}"
        try {
            StartupUtil.start()
            val hosts = UpdateSettings.getInstance().storedPluginHosts
            assertEquals(listOf(PluginRepository.URL), hosts)
            hosts.clear()

            BrinerixSettings.get().state.apply { apiBaseUrl = "$base/api/v1"; keycloakUrl = base }
            val auth = AuthService.get()
            auth.signIn()
            auth.selectTenant(auth.account!!.memberships.first().tenantId)

            val foreign = ProjectUtil.openOrImport(Files.createDirectories(dir.resolve("foreign")), null, true)!!
            // The dev Java course's project with its marker and one downloaded task.
            val root = Files.createDirectories(dir.resolve("java-basics"))
            Zips.unzip(FakeCodeTasksApi.instance.project("dev-course-java"), root)
            CourseMarker.write(root, CourseMarker(auth.tenantId!!, "dev-course-java", auth.account!!.userId, "i1", "java-basics", "Java Basics"))
            val meta = Files.createDirectories(root.resolve(".brinerix/tasks/max-element")).resolve("meta.json")
            Files.writeString(meta, brinerixJson.encodeToString(TaskMeta.serializer(), TaskMeta("dev-asg-max-element", "max-element", "lesson-01/max-element", Instant.now().toString())))
            val main = Files.createDirectories(root.resolve("lesson-01/max-element/src/main/java")).resolve("Solution.java")
            Files.writeString(main, "class Solution {}\n")

            val project = ProjectUtil.openOrImport(root, null, true)!!
            val session = CourseSession.get(project)
            await("refresh") { session.load == CourseSession.Load.READY && session.tree != null }
            await("JDK") { ProjectRootManager.getInstance(project).projectSdk != null }
            assertTrue(ProjectRootManager.getInstance(project).projectSdk!!.versionString!!.startsWith("25"))

            // A frame pushed before the socket subscribed is not replayed, so the teacher posts until one arrives.
            val http = HttpClient.newHttpClient()
            await("realtime lesson frame") {
                http.send(HttpRequest.newBuilder(URI.create("$base/teacher/lesson/start")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding())
                Thread.sleep(200)
                LessonMode.get().lesson != null
            }

            val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(main)!!)!!
            document.setText("class Solution { }\n")
            FileDocumentManager.getInstance().saveDocument(document)
            assertEquals("dev-asg-max-element", TelemetryService.get(project).collector.lastAssignmentId)

            assertEquals(CourseSession.Load.IDLE, CourseSession.get(foreign).load)
            assertNull(ProjectRootManager.getInstance(foreign).projectSdk)
            assertTrue(hosts.isEmpty())
        } finally {
            // Signing out closes the socket, so nothing keeps retrying after the test.
            AuthService.get().signOut()
            server.stop()
        }
    }
}
