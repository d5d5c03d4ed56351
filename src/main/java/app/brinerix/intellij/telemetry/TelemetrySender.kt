/*
 * Sends queued batches for one account to the server through CodeTasksApi, oldest first. A file is
 * removed only after the send succeeds or the server rejects it for good. The returned Outcome
 * tells the caller whether the whole queue drained or sending stopped early.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.auth.NotSignedInException
import app.brinerix.intellij.util.brinerixJson

/**
 * Drains the durable outbox. A batch leaves the queue only after the server acknowledges it
 * or definitively rejects it.
 */
class TelemetrySender(
    private val api: CodeTasksApi,
    private val queue: TelemetryQueue,
    private val clockOffsetMillis: () -> Long,
) {
    enum class Outcome { DONE, OFFLINE }

    /** Sends pending batches in capture order and stops at the first transient failure. */
    fun flush(userId: String, tenant: String): Outcome {
        for ((file, batch) in queue.pending(userId, tenant)) {
            try {
                // The clock offset is read fresh for each send and stamped onto a copy of the
                // body, so the stored file keeps the body as it was enqueued.
                api.telemetry(brinerixJson.encodeToString(TelemetryBody.serializer(),
                    batch.body.copy(clockOffsetMillis = clockOffsetMillis())))
                queue.remove(file)
            } catch (e: OfflineException) { return Outcome.OFFLINE }
            catch (e: NotSignedInException) { return Outcome.OFFLINE }
            catch (error: ApiException) {
                // Only a client error rejecting this body is discarded; auth, request timeout and
                // rate limit, like any other failure, stop the drain so the batch is retried later.
                if (error.status !in 400..499 || error.status == 401 || error.status == 408 || error.status == 429) {
                    return Outcome.OFFLINE
                }
                queue.remove(file)
            }
        }
        return Outcome.DONE
    }
}
