/*
 * A failed request in a background task of CourseSession (run through CourseSessionBackgroundTask)
 * ends in the view's error or in the load state, not in an exception.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CourseSessionBackgroundTaskTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a failed request ends in the view's error or the load state`() {
        val dev = DevCourse.start(dir)
        val session = dev.session
        dev.open("sum-array")
        // The backend answers 404 for an unknown attempt.
        session.showAttempt("no-such-attempt")
        DevCourse.await("view error") { session.view?.error != null }
        assertEquals(BrinerixBundle.message("error.not_found"), session.view!!.error)

        System.setProperty("brinerix.dev.offline", "true")
        try {
            session.startExam(session.tree!!.exams.single())
            DevCourse.await("offline state") { session.load == CourseSession.Load.OFFLINE }
        } finally {
            System.clearProperty("brinerix.dev.offline")
        }
    }
}
