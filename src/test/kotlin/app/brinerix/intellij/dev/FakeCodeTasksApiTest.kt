/*
 * The dev backend's grading and verdict rules on the dev data, called as the plugin calls it
 * (startCheck, then submit with the check result): practice against session verdicts, late and
 * unknown sessions, and a check that is reused, sent for another task or expired.
 */
package app.brinerix.intellij.dev

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.SubmissionAcceptedDto
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.check.CheckResult
import app.brinerix.intellij.check.StyleFinding
import app.brinerix.intellij.check.StyleOutcome
import app.brinerix.intellij.check.TestOutcome
import app.brinerix.intellij.util.Zips
import app.brinerix.intellij.util.brinerixJson
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FakeCodeTasksApiTest {

    private val api = FakeCodeTasksApi()

    /** Submits one visible and one hidden test of count-even, with [findings] style findings. */
    private fun submit(
        check: String = api.startCheck(TASK).checkId, hiddenPassed: Boolean = true, findings: Int = 0,
        sessionId: String? = null, snapshotAt: Instant = Instant.now(), assignmentId: String = TASK,
    ): SubmissionAcceptedDto {
        val tests = listOf(
            TestOutcome("CountEvenTest#countsEvenNumbers", hidden = false, passed = true),
            TestOutcome("CountEvenHiddenTest#negativesAndZero", hidden = true, passed = hiddenPassed, message = "expected 3"),
        )
        val style = StyleOutcome(StyleOutcome.TOOL, true, List(findings) { StyleFinding("Solution.java", it + 1, "NeedBracesCheck", "braces", "error") })
        val result = CheckResult(check, "1", snapshotAt.toString(), tests, null, style, sessionId)
        return api.submit(assignmentId, Zips.zipEntries(emptyMap()), brinerixJson.encodeToString(CheckResult.serializer(), result))
    }

    private fun refusal(block: () -> Unit) = assertThrows(ApiException::class.java, block).let { it.status to it.code }

    @Test
    fun `practice verdicts follow the tests, then the score bands`() {
        val graded = listOf(submit(), submit(findings = 10), submit(hiddenPassed = false))
        // Tests weigh 70 and style 15: ten findings leave 82 (review band), a failed test 59.
        assertEquals(listOf(Verdict.PASSED to 100, Verdict.IN_REVIEW to 82, Verdict.NEEDS_FIX to 59), graded.map { it.verdict to it.score })
        assertEquals(10.0, graded[0].points)
        val task = api.tree(FakeCodeTasksApi.DEV_COURSE).tasks.first { it.assignmentId == TASK }
        assertEquals(TaskStatus.NEEDS_FIX to 3, task.status to task.attempts)
        assertNull(api.submission(graded[2].submissionId).result!!.tests.first { it.hidden }.message)
    }

    @Test
    fun `a session has no review band, and late or unknown sessions are only kept`() {
        val quiz = api.startQuiz(TASK, 600).id
        assertEquals(Verdict.FAILED to 82, submit(findings = 10, sessionId = quiz).let { it.verdict to it.score })
        assertEquals(Verdict.PASSED, submit(sessionId = quiz).verdict)
        // Past the deadline and its 30 s of grace.
        val late = api.startQuiz(TASK, -60).id
        assertEquals(Triple(Verdict.IN_REVIEW, 0, 0.0), submit(sessionId = late).let { Triple(it.verdict, it.score, it.points) })
        assertEquals(Verdict.IN_REVIEW to 0, submit(sessionId = "no-such-session").let { it.verdict to it.score })
    }

    @Test
    fun `a check is taken once, for its own task, until it expires`() {
        val check = api.startCheck(TASK).checkId
        assertEquals(400 to "code_task_check_invalid", refusal { submit(check, assignmentId = "dev-asg-sum-array") })
        // A refused check is not used up.
        assertEquals(Verdict.PASSED, submit(check).verdict)
        assertEquals(409 to "code_task_check_used", refusal { submit(check) })

        // Past its hour, a check still takes a snapshot made offline within the last 24 h.
        val offline = expired(api.startCheck(TASK).checkId)
        assertEquals(Verdict.PASSED, submit(offline, snapshotAt = Instant.now().minusSeconds(3600)).verdict)
        val stale = expired(api.startCheck(TASK).checkId)
        assertEquals(409 to "code_task_check_expired", refusal { submit(stale, snapshotAt = Instant.now().minusSeconds(25 * 3600)) })
    }

    /** Moves the issued check's end of life into the past, as if its hour had gone by. */
    private fun expired(checkId: String): String {
        val field = FakeCodeTasksApi::class.java.getDeclaredField("checks").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val checks = field.get(api) as MutableMap<String, Any>
        val issued = checks.getValue(checkId)
        val constructor = issued.javaClass.getDeclaredConstructor(String::class.java, Instant::class.java).apply { isAccessible = true }
        checks[checkId] = constructor.newInstance(TASK, Instant.now().minusSeconds(1))
        return checkId
    }

    private companion object {
        const val TASK = "dev-asg-count-even"
    }
}
