/*
 * Quizzes from realtime signals (job 15): the dev signals start, extend and end a quiz; the start
 * opens its task, the end hands it in to the backend. The freeze of a quiz whose time is up hands
 * it in through the CourseSession that owns it (TimedSessions' controller: submitAll = handOver).
 */
package app.brinerix.intellij.timed

import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.dev.FakeRealtime
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.session.DevCourse
import java.io.IOException
import java.nio.file.Path
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuizzesTest {
    private val timed get() = TimedSessions.get()

    @Test
    fun `quiz signals start, extend and end the quiz, and the end hands its task in`() {
        val session = dev.session
        FakeRealtime.quiz("STARTED")
        DevCourse.await("quiz") { timed.active?.kind == SessionKind.QUIZ }
        val quiz = timed.active!!
        assertEquals(listOf("dev-asg-max-element"), quiz.assignmentIds)
        DevCourse.await("quiz task") { session.view?.task?.taskKey == "max-element" && session.view?.downloaded == true }

        FakeRealtime.quiz("EXTENDED")
        DevCourse.await("extension") { timed.active?.deadlineInstant == quiz.deadlineInstant.plusSeconds(120) }

        // The hand-in's full check (Maven) gets until 25 s past the end, then the snapshot goes.
        FakeRealtime.quiz("ENDED")
        DevCourse.await("end") { timed.active == null }
        DevCourse.await("hand-in", 120) { FakeCodeTasksApi.instance.submissions("dev-asg-max-element").isNotEmpty() }
    }

    @Test
    fun `at the freeze a quiz is handed in through the course session that owns it`() {
        // 15 s is within the freeze lead (a tenth of the time, at least 20 s): it freezes at once.
        val quiz = FakeCodeTasksApi.instance.startQuiz("dev-asg-count-even", 15)
        timed.start(ActiveSession(quiz.id, SessionKind.QUIZ, quiz.assignmentIds, quiz.startedAt.toString(), quiz.deadline.toString(), courseId = quiz.courseId))
        // Before the deadline only the hand-in's callback marks the session handed in.
        DevCourse.await("hand-in") { timed.active?.sessionId == quiz.id && timed.active?.handedIn == true }
        DevCourse.await("close at the deadline") { timed.active == null }
        // The backend's quiz ends too, so the other test's signals find only their own quiz.
        FakeCodeTasksApi.instance.endSession(quiz.id)
    }

    @Test
    fun `a snapshot that fails to send is not reported as sent`() {
        // The full check gives no verdict, so the snapshot goes, and its send fails.
        val how = SessionAutoSubmit<String, String>(
            { Instant.now() }, { it }, { _, _, _ -> false }, { _, _ -> throw IOException("offline") },
        ).run(listOf("task"), Instant.now().plusSeconds(60))
        assertEquals(emptyMap<String, SessionAutoSubmit.How>(), how)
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
