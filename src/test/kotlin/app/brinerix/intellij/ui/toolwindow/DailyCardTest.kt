/*
 * The daily task card of the dev course (job 17): it lists today's tasks and opens one; a restart
 * archives the student's unsaved work, puts the starter back and marks the task to do; the own
 * work is then restored from the archive.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.DailyState
import app.brinerix.intellij.session.DevCourse
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.ActionLink
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DailyCardTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Walks the component tree depth-first, the component itself first, so links and labels inside
     * nested panels are found.
     */
    private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.all() })

    @Test
    fun `the card opens a task, restarts it and restores the own work`() {
        val dev = DevCourse.start(dir)
        val session = dev.session
        val card = DailyCard(dev.project)
        // The card is filled from the session's daily state. It must turn visible and list the two
        // daily tasks in this order.
        card.update(session.daily)
        assertTrue(card.isVisible)
        val links = card.all().filterIsInstance<ActionLink>()
        assertEquals(listOf("Sum of an array", "Count even numbers"), links.map { it.text })

        // Opens the first daily task. The wait also requires downloaded, so that Solution.java
        // exists on disk before it is read.
        links.first().doClick()
        DevCourse.await("daily task opened") { session.view?.task?.taskKey == "sum-array" && session.view?.downloaded == true }
        val solution = dev.root.resolve("lesson-01/sum-array/src/main/java/sumarray/Solution.java")
        // The starter is read before any edit, so the restart can later be compared with it.
        val starter = Files.readString(solution)
        val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(solution)!!)!!
        // The edit stays in the document and is not saved. The restart is expected to archive this
        // unsaved text.
        document.setText(OWN)

        val item = session.daily!!.items.first()
        session.restartDaily(item)
        DevCourse.await("restart") { session.daily?.items?.first()?.state == DailyState.TODO && Files.readString(solution) == starter }
        assertTrue(session.hasDailyArchive(item))
        // Updated again, the card must show the to-do label for the restarted task.
        card.update(session.daily)
        assertTrue(card.all().filterIsInstance<JLabel>().any { it.text == BrinerixBundle.message("daily.todo") })

        // The restore must bring OWN back on disk from the archive, not the starter.
        session.restoreOwnDaily(item)
        DevCourse.await("own work restored") { Files.readString(solution) == OWN }
    }

    private companion object {
        /**
         * OWN has to differ from the starter text; otherwise the restore check could pass without
         * the archive being used.
         */
        const val OWN = "package sumarray;\n\npublic class Solution {\n    public static int sum(int[] numbers) {\n        return -1;\n    }\n}\n"
    }
}
