/*
 * SubmissionSender against the in-memory dev backend, or over HTTP with no server, and a real
 * OutboxStore in a temp folder.
 */
package app.brinerix.intellij.check

import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.HttpCodeTasksApi
import app.brinerix.intellij.api.ResponseLostException
import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.auth.Membership
import app.brinerix.intellij.auth.StoredSession
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.intellij.util.brinerixJson
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubmissionSenderTest {

    @TempDir
    lateinit var dir: Path

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh backend and
     * earlier submissions are not counted.
     */
    private val api = FakeCodeTasksApi()
    private val outbox by lazy { OutboxStore(dir) }
    private val snapshot = byteArrayOf(1, 2, 3)
    /**
     * This is lazy for the same reason as outbox, since it reads dir.
     */
    private val item by lazy {
        OutboxStore.Item("item-1", "dev-student", "dev", ASSIGNMENT, "sum-positive", dir.toString(), "sum-positive", Instant.now().toString())
    }

    /**
     * Builds a check step that echoes the server's checkId, or the given one instead, and returns
     * a result with no tests and unparsed style.
     */
    private fun produce(checkId: String? = null): (CheckDto) -> CheckResult = { check ->
        CheckResult(checkId ?: check.checkId, "1", Instant.now().toString(), emptyList(), null, StyleOutcome.notParsed())
    }

    @Test
    fun `a live submit is sent and leaves the outbox`() {
        // An outbox flush while the live submit is checking leaves the item to it.
        val outcome = SubmissionSender(api, outbox).submitNow(item, snapshot) { check ->
            assertEquals(SubmissionSender.Outcome.Queued, SubmissionSender(api, outbox).deliver(outbox.items().single(), snapshot, produce()))
            produce()(check)
        }
        // The backend holds exactly one submission, and it is the one the Sent outcome carries, so
        // the concurrent deliver sent no duplicate.
        assertEquals(api.submissions(ASSIGNMENT).single().submissionId, (outcome as SubmissionSender.Outcome.Sent).submission.submissionId)
        assertTrue(outbox.items().isEmpty())
    }

    @Test
    fun `offline the submit stays queued`() {
        // System properties last for the whole JVM, so the offline switch is set only around the
        // submit and cleared in finally.
        System.setProperty("brinerix.dev.offline", "true")
        val outcome = try {
            SubmissionSender(api, outbox).submitNow(item, snapshot, produce())
        } finally {
            System.clearProperty("brinerix.dev.offline")
        }
        assertEquals(SubmissionSender.Outcome.Queued, outcome)
        val queued = outbox.items().single()
        assertEquals(1, queued.transientFailures)
        // The queued item counts one transient failure, and its notBefore lies in the future, so
        // the retry is put off.
        assertTrue(Instant.parse(queued.notBefore).isAfter(Instant.now()))
    }

    @Test
    fun `a token due for renewal with no server queues the submit`() {
        // The stored token expires within 30 s, and neither the sign-in service nor the API answers.
        System.setProperty("idea.config.path", dir.resolve("config").toString())
        // The last value is an epoch second 10 s ahead, inside the 30 s named above.
        val session = StoredSession(Account("u1", "Ann", memberships = listOf(Membership("t1", "north"))), "a1", "r1", Instant.now().epochSecond + 10)
        PasswordSafe.instance.set(
            CredentialAttributes(generateServiceName("Brinerix", "session")),
            Credentials("u1", brinerixJson.encodeToString(StoredSession.serializer(), session)),
        )
        // Binding port 0 and closing the socket yields a loopback port with nothing listening, so
        // every connection there is refused.
        val closed = "http://127.0.0.1:${ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }}"
        BrinerixSettings.get().state.apply { keycloakUrl = closed; apiBaseUrl = "$closed/api/v1" }
        assertEquals(SubmissionSender.Outcome.Queued, SubmissionSender(HttpCodeTasksApi(), outbox).submitNow(item, snapshot, produce()))
    }

    @Test
    fun `a client error rejects the submit and drops it`() {
        // The backend never issued a check named "forged", so it answers 400; the rejected submit
        // is dropped from the outbox, not kept for retry.
        val outcome = SubmissionSender(api, outbox).submitNow(item, snapshot, produce(checkId = "forged"))
        assertEquals(400, (outcome as SubmissionSender.Outcome.Rejected).error.status)
        assertTrue(outbox.items().isEmpty())
    }

    @Test
    fun `a submit whose response was lost is not sent twice`() {
        // The server takes the submission, but its answer never arrives.
        val lossy = object : CodeTasksApi by api {
            override fun submit(assignmentId: String, files: ByteArray, resultJson: String) =
                api.submit(assignmentId, files, resultJson).also { throw ResponseLostException(IOException("reset")) }
        }
        assertEquals(SubmissionSender.Outcome.Queued, SubmissionSender(lossy, outbox).submitNow(item, snapshot, produce()))
        val uncertain = outbox.items().single()
        assertTrue(uncertain.uncertain)

        // Clearing notBefore makes the item due now, and the check step throws if it is called;
        // Sent with still one server submission shows the uncertain item is settled without a new
        // check or a second submission.
        val outcome = SubmissionSender(api, outbox).deliver(uncertain.copy(notBefore = null), snapshot) { error("no second check") }
        assertInstanceOf(SubmissionSender.Outcome.Sent::class.java, outcome)
        assertEquals(1, api.submissions(ASSIGNMENT).size)
        assertTrue(outbox.items().isEmpty())
    }

    private companion object {
        const val ASSIGNMENT = "dev-asg-sum-positive"
    }
}
