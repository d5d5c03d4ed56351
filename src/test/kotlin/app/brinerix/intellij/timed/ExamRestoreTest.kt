/*
 * Restoring a running exam (job 14): an exam in progress on the backend that this IDE's timed
 * session does not know (started before a restart) comes back when the course session reloads,
 * through TimedSessions.restoreExam, with its deadline, course and tasks.
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.session.DevCourse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExamRestoreTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a running exam is restored when the course reloads`() {
        val dev = DevCourse.start(dir)
        val timed = TimedSessions.get()
        val started = FakeCodeTasksApi.instance.startExam(DevCourse.COURSE, "dev-exam")
        assertNull(timed.active)

        dev.session.refresh()
        DevCourse.await("restored exam") { timed.active?.tasks?.isNotEmpty() == true }
        val active = timed.active!!
        assertEquals(started.sessionId, active.sessionId)
        assertEquals(SessionKind.EXAM, active.kind)
        assertEquals(started.deadline, active.deadline)
        assertEquals(DevCourse.COURSE, active.courseId)
        assertEquals(mapOf("dev-asg-sum-positive" to "sum-positive"), active.tasks)
        assertEquals(Countdown.Level.NORMAL, timed.controller.countdown()!!.level)
    }
}
