/*
 * Telemetry of a course project: what the service's listeners and calls leave in its collector.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.project.TaskMeta
import app.brinerix.intellij.session.DevCourse
import app.brinerix.intellij.util.brinerixJson
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Checks that a started telemetry service records saves only for files inside a downloaded task
 * module, tags them and local runs with that module's assignment, and reports save paths relative
 * to the project root.
 */
class TelemetryServiceTest {
    @TempDir lateinit var dir: Path

    @Test
    fun collectsSavesAndLocalRunsOfTaskFilesOnly() {
        val auth = DevCourse.signedIn(dir)
        val account = auth.account!!

        // A course layout with one downloaded task module.
        val root = Files.createDirectories(dir.resolve("course"))
        // The marker ties the directory to the signed-in dev account's tenant and user.
        CourseMarker.write(root, CourseMarker(auth.tenantId!!, "c1", account.userId!!, "i1"))
        val meta = Files.createDirectories(root.resolve(".brinerix/tasks/sum")).resolve("meta.json")
        // meta.json maps assignment "a1" and task "sum" to the folder "lesson-01/sum". This is how
        // a save of Main.java under that folder is expected to come out as an event for "a1".
        Files.writeString(meta, brinerixJson.encodeToString(TaskMeta.serializer(), TaskMeta("a1", "sum", "lesson-01/sum", Instant.now().toString())))
        val main = Files.createDirectories(root.resolve("lesson-01/sum/src/main/java")).resolve("Main.java")
        // Notes.txt lies outside the task folder, so its save is expected to leave no event.
        val other = root.resolve("Notes.txt")
        Files.writeString(main, "class Main {}\n")
        Files.writeString(other, "notes\n")

        val project = Project(root)
        try {
            val telemetry = TelemetryService.get(project)
            // start() runs before the edits so that the save listeners are in place when the
            // documents are written.
            telemetry.start()
            for (path in listOf(main, other)) {
                val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(path)!!)!!
                // Appending text makes the document differ from disk, so saveDocument really
                // writes it and fires the save.
                document.setText(document.text + "// more\n")
                FileDocumentManager.getInstance().saveDocument(document)
            }
            // A compiled run is expected as RUN_LOCAL with passed = 1. The uncompiled run below is
            // expected as COMPILE_ERROR.
            telemetry.localRun("a1", 1, 3, compiled = true)
            telemetry.localRun("a1", 0, 0, compiled = false)

            // The list is checked in the order drain returns it: the Main.java save first, then
            // the two runs.
            val events = telemetry.collector.drain()
            assertEquals(listOf(TelemetryType.EXTERNAL_CHANGE, TelemetryType.RUN_LOCAL, TelemetryType.COMPILE_ERROR), events.map { it.type })
            assertEquals(listOf("a1"), events.map { it.assignmentId }.distinct())
            assertEquals(JsonPrimitive("lesson-01/sum/src/main/java/Main.java"), events[0].data?.get("path"))
            assertEquals(JsonPrimitive(true), events[0].data?.get("fromSave"))
            assertEquals(JsonPrimitive(1), events[1].data?.get("passed"))
            assertEquals("a1", telemetry.collector.lastAssignmentId)
        } finally {
            // Clears the config, system and brinerix.dev properties so that later tests in the
            // same JVM start without them.
            Disposer.dispose(project)
            listOf("idea.config.path", "idea.system.path", "brinerix.dev").forEach(System::clearProperty)
        }
    }
}
