/*
 * The attempts of a dev-course task (job 13): opening the task lists its submissions and shows the
 * latest result; an attempt opened from the list shows its result and code, and restoring it makes
 * the module's src/main exactly that attempt's files.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.check.TestOutcome
import app.brinerix.intellij.ui.task.TaskActions
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Both submissions are recorded on the dev backend before the task is opened, so the attempts list
 * and the latest result are already there on the first load.
 */
class AttemptsTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `an attempt is listed, viewed and restored`() {
        // first holds the submission id, which the attempt action further down needs in its
        // "attempt:<id>" form.
        val dev = DevCourse.start(dir)
        val first = DevCourse.submitted("dev-asg-count-even", mapOf(SOLUTION to FIRST),
            listOf(TestOutcome("CountEvenTest#noEvenNumbers", hidden = false, passed = false, message = "expected 0")))
        // This second submission passes the test and adds Helper.java, so it becomes the latest
        // attempt, and restoring the first attempt has a file to delete.
        DevCourse.submitted("dev-asg-count-even", mapOf(SOLUTION to SECOND, HELPER to "package counteven;\nclass Helper {}\n"),
            listOf(TestOutcome("CountEvenTest#noEvenNumbers", hidden = false, passed = true)))
        val session = dev.session

        dev.open("count-even")
        // The attempts and the result load in the background, so the test polls until both have
        // arrived.
        DevCourse.await("attempts") { session.view?.attempts?.size == 2 && session.view?.result != null }
        // Attempts are listed newest first: the second submission is attempt 2 and comes before
        // attempt 1.
        assertEquals(listOf(2, 1), session.view!!.attempts.map { it.attempt })
        assertEquals(2, session.view!!.result!!.attempt)
        // Opening a task stays on the description tab even after its results have loaded.
        assertEquals(TaskTab.DESCRIPTION, session.view!!.tab)

        // The action string is handled as a click on an attempt in the list would be, and it
        // switches the view to the attempts tab.
        TaskActions.handle(dev.project, "attempt:$first")
        // An attempt's code loads apart from its result; loading turns false once it is done.
        DevCourse.await("attempt code") { session.view?.attemptCode?.loading == false }
        val view = session.view!!
        assertEquals(TaskTab.ATTEMPTS, view.tab)
        assertEquals(1 to Verdict.NEEDS_FIX, view.result!!.attempt to view.result!!.verdict)
        // The failure is shown with its test's description and not with the "expected 0" message
        // stored in the submission.
        assertEquals("Odd numbers only give 0.", view.result!!.failed.single().description)
        // Only Solution.java is listed, because the first submission held only that file.
        assertEquals(listOf(SOLUTION), view.attemptCode!!.files.map { it.path })

        val module = dev.root.resolve("lesson-02/count-even")
        // Viewing an attempt leaves the disk alone: the module still holds the latest submission's
        // code that the download restored.
        assertEquals(SECOND, Files.readString(module.resolve(SOLUTION)))
        // restoreAttempt takes no argument; it restores the attempt the view currently shows.
        session.restoreAttempt()
        // The restore writes the attempt's files, then deletes those it does not hold.
        DevCourse.await("restored attempt") { !Files.exists(module.resolve(HELPER)) }
        assertEquals(FIRST, Files.readString(module.resolve(SOLUTION)))
    }

    private companion object {
        /**
         * Both paths are relative to the task's module root.
         */
        const val SOLUTION = "src/main/java/counteven/Solution.java"
        const val HELPER = "src/main/java/counteven/Helper.java"
        /**
         * FIRST and SECOND differ only in the value returned, so reading Solution.java tells which
         * attempt is on disk.
         */
        const val FIRST = "package counteven;\n\npublic class Solution {\n    public static int countEven(int[] numbers) {\n        return 1;\n    }\n}\n"
        const val SECOND = "package counteven;\n\npublic class Solution {\n    public static int countEven(int[] numbers) {\n        return 2;\n    }\n}\n"
    }
}
