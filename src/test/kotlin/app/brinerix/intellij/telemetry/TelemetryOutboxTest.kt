/*
 * The durable telemetry outbox: how a body is split into batches and which failed sends keep a
 * batch for later.
 */
package app.brinerix.intellij.telemetry

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.dev.FakeCodeTasksApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Path

/**
 * Each test builds its own TelemetryQueue in the temporary directory, so no state is shared
 * between cases.
 */
class TelemetryOutboxTest {
    @TempDir lateinit var dir: Path

    private fun event() = TelemetryEventDto(TelemetryType.EDIT, "a1", "2025-01-01T00:00:00Z")

    @Test
    fun queueSplitsEventsAndSnapshotsIntoBoundedBatches() {
        val queue = TelemetryQueue(dir)
        val snapshot = SnapshotDto("a1", "2025-01-01T00:00:00Z", listOf(SnapshotFileDto("Main.java", "class Main {}")))
        // This enqueues 5,001 events and 201 snapshots in one body.
        queue.enqueue("u", "t", TelemetryBody(events = List(5_001) { event() }, snapshots = List(201) { snapshot }))
        val sizes = queue.pending("u", "t").map { (_, batch) -> batch.body.events.size to batch.body.snapshots.size }
        // Events and snapshots go into separate batches, events first: 5,001 events give batches
        // of 5,000 and 1, and 201 snapshots give batches of 200 and 1.
        assertEquals(listOf(5_000 to 0, 1 to 0, 0 to 200, 0 to 1), sizes)
        // Pending batches are kept per pair of keys, so another first key sees none.
        assertEquals(emptyList<Any>(), queue.pending("other", "t"))
    }

    @Test
    fun senderDropsRejectedBatchesAndKeepsRetryableOnes() {
        // A null error is a successful send. 400 and 422 reject the batch; 401, 408, 429, 503 and
        // an offline failure keep it for a later send.
        val cases = listOf(
            null to false, ApiException(400, null, "bad") to false, ApiException(422, null, "bad") to false,
            ApiException(401, null, "auth") to true, ApiException(408, null, "timeout") to true,
            ApiException(429, null, "rate") to true, ApiException(503, null, "down") to true,
            OfflineException(IOException("offline")) to true,
        )
        for ((i, case) in cases.withIndex()) {
            val (error, kept) = case
            // Each case gets its own queue directory, so a batch kept by one case cannot show up
            // in the next.
            val queue = TelemetryQueue(dir.resolve("q$i"))
            queue.enqueue("u", "t", TelemetryBody(events = listOf(event())))
            // Delegation keeps the fake API for every call except telemetry, which throws the
            // case's error.
            val api = object : CodeTasksApi by FakeCodeTasksApi() {
                override fun telemetry(bodyJson: String) { if (error != null) throw error }
            }
            val outcome = TelemetrySender(api, queue) { 0 }.flush("u", "t")
            // A kept batch gives OFFLINE; a sent or rejected one gives DONE.
            assertEquals(if (kept) TelemetrySender.Outcome.OFFLINE else TelemetrySender.Outcome.DONE, outcome, "$error")
            assertEquals(if (kept) 1 else 0, queue.pending("u", "t").size, "$error")
        }
    }
}
