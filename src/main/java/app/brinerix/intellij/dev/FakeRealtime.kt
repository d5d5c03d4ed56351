/*
 * Simulates server realtime events in dev mode by building message frames and injecting them into
 * RealtimeService as if they had arrived from the network. Every public method builds a payload
 * map and passes it to emit, which wraps it with the op, channel, type, a running seq and a random
 * event_id. Quiz signals first change state in FakeCodeTasksApi and then announce the resulting
 * session, so the fake API and the injected event stay in step.
 */
package app.brinerix.intellij.dev

import app.brinerix.intellij.realtime.RealtimeService
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object FakeRealtime {
  /**
   * The counter is shared by all frames, and incrementAndGet gives the first frame seq 1 with no
   * repeats across threads.
   */
  private val seq = AtomicLong()
  private const val LESSON_ID = "dev-live-lesson"
  private const val TEACHER = "Jan Kowalski"

  /**
   * Converts plain Kotlin values recursively. Map keys are turned into strings with toString, and
   * any other type falls back to its string form, so an Instant would become a string primitive.
   */
  private fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { json(it) })
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    else -> JsonPrimitive(v.toString())
  }

  /**
   * Every call yields a fresh event_id, so two identical payloads still produce distinct frames.
   */
  fun emit(type: String, payload: Map<String, Any?>) {
    val frame = buildJsonObject {
      put("op", "message")
      put("channel", "user:dev-student")
      put("type", type)
      put("payload", JsonObject(payload.mapValues { (_, v) -> json(v) }))
      put("seq", seq.incrementAndGet())
      put("event_id", UUID.randomUUID().toString())
    }
    RealtimeService.get().inject(frame.toString())
  }

  fun lessonStarted() {
    // One captured now is reused, so endsAt is exactly 3600 seconds after startedAt.
    val now = Instant.now()
    emit(
      "lesson_started", mapOf(
        "lessonId" to LESSON_ID,
        "startedAt" to now.toString(),
        "endsAt" to now.plusSeconds(3600).toString(),
        "topic" to "Tablice w miejscu",
        "teacherName" to "Jan Kowalski",
      )
    )
  }

  fun lessonEnded() {
    emit("lesson_ended", mapOf("lessonId" to LESSON_ID))
  }

  fun control(on: Boolean) {
    emit(
      "control_state", mapOf(
        "lessonId" to LESSON_ID,
        "controlledBy" to if (on) mapOf("userId" to "dev-teacher", "name" to TEACHER) else null,
      )
    )
  }

  fun pushTask() {
    emit(
      "code_task_pushed", mapOf(
        "lessonId" to LESSON_ID,
        "assignmentId" to "dev-asg-max-element",
        "teacherId" to "00000000-0000-4000-8000-0000000000aa",
      )
    )
  }

  fun quiz(state: String) {
    val api = FakeCodeTasksApi.instance
    // The quiz length comes from a system property and falls back to 300 seconds when the property
    // is absent or not a number.
    val seconds = System.getProperty("brinerix.dev.quiz.seconds")?.toLongOrNull() ?: 300L
    // EXTENDED adds 120 seconds, and any other state ends the active quiz. When no quiz is active,
    // or the API returns null, the elvis return skips emitting.
    val session = when (state) {
      "STARTED" -> api.startQuiz("dev-asg-max-element", seconds)
      "EXTENDED" -> api.activeQuiz()?.let { api.extendSession(it.id, 120) }
      else -> api.activeQuiz()?.let { api.endSession(it.id) }
    } ?: return
    emit(
      "code_task_session", mapOf(
        "sessionId" to session.id,
        "kind" to "QUIZ",
        "state" to state,
        "assignmentIds" to session.assignmentIds,
        "deadline" to session.deadline.toString(),
        "lessonId" to LESSON_ID,
        "courseId" to session.courseId,
        "startedAt" to session.startedAt.toString(),
        "serverTime" to Instant.now().toString(),
      )
    )
  }

}
