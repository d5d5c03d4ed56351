/*
 * Sends one checked snapshot through the outbox: the item is kept on disk before anything goes
 * out, a check is started and its result produced, and the submission is posted. Transient
 * failures leave the item queued with a back-off, a lost response marks it uncertain so a replay
 * first looks for the submission on the server, and a client error drops it as rejected.
 */
package app.brinerix.intellij.check

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.api.ResponseLostException
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.auth.NotSignedInException
import app.brinerix.intellij.util.brinerixJson
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class SubmissionSender(
    private val api: CodeTasksApi,
    private val outbox: OutboxStore,
) {
    sealed interface Outcome {
        data class Sent(val submission: SubmissionDto) : Outcome
        data class Rejected(val error: ApiException) : Outcome
        data object Queued : Outcome
    }

    /** A live submit: the item enters the outbox first, so a crash or failure leaves it queued. */
    fun submitNow(item: OutboxStore.Item, snapshot: ByteArray, produce: (CheckDto) -> CheckResult): Outcome {
        live += item.id
        try {
            outbox.enqueue(item, snapshot)
            return send(item, snapshot, produce)
        } finally {
            live -= item.id
        }
    }

    /**
     * The replay of a queued item; a throttled item stays queued until its notBefore, and one whose
     * live submit is still running stays with that submit.
     */
    fun deliver(item: OutboxStore.Item, snapshot: ByteArray, produce: (CheckDto) -> CheckResult): Outcome {
        if (item.id in live) return Outcome.Queued
        if (item.notBefore != null && Instant.now().isBefore(Instant.parse(item.notBefore))) return Outcome.Queued
        return send(item, snapshot, produce)
    }

    private fun send(first: OutboxStore.Item, snapshot: ByteArray, produce: (CheckDto) -> CheckResult): Outcome {
        var item = first
        val submissionId = try {
            // After a lost response the server may already hold this submission: any id it did not
            // know at queue time is taken as this one, so nothing is sent twice.
            val landed = if (item.uncertain) {
                val known = item.knownSubmissionIds.orEmpty()
                api.submissions(item.assignmentId).firstOrNull { it.submissionId !in known }
            } else null
            landed?.submissionId ?: run {
                val known = item.knownSubmissionIds ?: api.submissions(item.assignmentId).map { it.submissionId }
                val reusable = item.resultJson?.takeIf { item.checkExpiresAt == null || Instant.now().isBefore(Instant.parse(item.checkExpiresAt)) }
                item = if (reusable != null) item.copy(knownSubmissionIds = known) else {
                    val check = api.startCheck(item.assignmentId)
                    // The server grades session submissions by the session id, which ResultBuilder
                    // never sets.
                    val result = produce(check).let { if (it.sessionId == null) it.copy(sessionId = item.sessionId) else it }
                    item.copy(
                        knownSubmissionIds = known,
                        resultJson = brinerixJson.encodeToString(CheckResult.serializer(), result),
                        checkExpiresAt = check.expiresAt,
                    )
                }
                outbox.update(item)
                try {
                    api.submit(item.assignmentId, snapshot, item.resultJson!!).submissionId
                } catch (e: ResponseLostException) {
                    return queued(item.copy(uncertain = true))
                }
            }
        } catch (e: OfflineException) {
            return queued(item)
        } catch (e: NotSignedInException) {
            return queued(item)
        } catch (e: ApiException) {
            // Auth, request timeout, rate limit and server errors are worth retrying; any other
            // client error refuses this submission for good.
            if (e.status !in 400..499 || e.status == 401 || e.status == 408 || e.status == 429) return queued(item)
            outbox.remove(item.id)
            return Outcome.Rejected(e)
        }
        outbox.remove(item.id)
        return Outcome.Sent(api.submission(submissionId))
    }

    /** Keeps the item with one more transient failure and a back-off of 30 s per failure, at most 10 min. */
    private fun queued(item: OutboxStore.Item): Outcome {
        val failures = item.transientFailures + 1
        outbox.update(item.copy(transientFailures = failures, notBefore = Instant.now().plusSeconds(minOf(600L, 30L * failures)).toString()))
        return Outcome.Queued
    }

    private companion object {
        /** Ids of the items whose live submit is running, shared by every sender. */
        val live: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
