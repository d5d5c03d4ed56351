/*
 * Exams of the dev course (job 14): starting one through the course session starts it on the
 * backend and runs its timed session, which counts down and opens the exam's task; finishing hands
 * the work in through the course session and then ends the exam on the backend.
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.session.DevCourse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExamsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `an exam starts, counts down, and finishing hands it in and ends it`() {
        val dev = DevCourse.start(dir)
        val session = dev.session
        val timed = TimedSessions.get()
        session.startExam(session.tree!!.exams.single())

        DevCourse.await("exam session") { timed.active?.examKey == "dev-exam" }
        assertEquals(SessionKind.EXAM, timed.active!!.kind)
        assertEquals(DevCourse.COURSE, timed.active!!.courseId)
        val left = timed.controller.countdown()!!
        assertEquals(Countdown.Level.NORMAL, left.level)
        assertTrue(left.remainingMillis in 29 * 60_000L..30 * 60_000L, "${left.remainingMillis}")
        // The exam's task opens although its lesson is locked.
        DevCourse.await("exam task") { session.view?.task?.taskKey == "sum-positive" && session.view?.downloaded == true }
        assertTrue(session.view!!.inSession)

        // The finish runs the hand-in's full check (Maven) before the exam ends on the backend.
        timed.finishExam()
        val api = FakeCodeTasksApi.instance
        DevCourse.await("exam ended on the backend", 240) { api.tree(DevCourse.COURSE).exams.single().status == ExamStatus.SUBMITTED }
        assertNull(timed.active)
        assertTrue(api.submissions("dev-asg-sum-positive").isNotEmpty())
    }
}
