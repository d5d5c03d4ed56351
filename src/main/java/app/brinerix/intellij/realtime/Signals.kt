/*
 * Turns a realtime event, given as a type name plus a JSON payload, into a typed Signal, or null
 * when it can't. parse picks a branch by type, reads text fields through str and maps session kind
 * and state to enums through enumOrNull. A missing required field makes the whole message null.
 * Any exception is also swallowed into null by runCatching, so callers only need to handle null.
 */
package app.brinerix.intellij.realtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decode a realtime message into a semantic [Signal]. Parsing is defensive: any malformed/unknown
 * message yields null (dropped) instead of throwing.
 */
object Signals {

    /**
     * Returns null for an absent key, a JSON null or a non-primitive value such as an object or
     * array. Otherwise it returns the primitive's content, so a number 42 comes back as the text
     * "42".
     */
    private fun JsonObject.str(key: String): String? {
        val e = this[key] ?: return null
        if (e is JsonNull) return null
        return (e as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Matching is exact and case-sensitive against constant names, so "active" does not match
     * ACTIVE. A null value returns null without a lookup.
     */
    private inline fun <reified E : Enum<E>> enumOrNull(value: String?): E? =
        value?.let { v -> enumValues<E>().firstOrNull { it.name == v } }

    // Event type names.
    const val LESSON_STARTED = "lesson_started"
    const val LESSON_ENDED = "lesson_ended"
    const val CONTROL_STATE = "control_state"
    const val CODE_TASK_PUSHED = "code_task_pushed"
    const val CODE_TASK_SESSION = "code_task_session"

    /**
     * runCatching is inline, so each `return null` inside the branches returns from parse itself,
     * not just from the lambda.
     */
    fun parse(type: String, payload: JsonObject): Signal? = runCatching {
        when (type) {
            LESSON_STARTED -> Signal.LessonStarted(
                lessonId = payload.str("lessonId") ?: return null,
                startedAt = payload.str("startedAt"),
                endsAt = payload.str("endsAt"),
                topic = payload.str("topic"),
                teacherName = payload.str("teacherName"),
            )

            LESSON_ENDED -> Signal.LessonEnded(lessonId = payload.str("lessonId") ?: return null)

            CODE_TASK_PUSHED -> Signal.CodeTaskPushed(
                lessonId = payload.str("lessonId"),
                assignmentId = payload.str("assignmentId") ?: return null,
                teacherName = payload.str("teacherName"),
                teacherId = payload.str("teacherId"),
            )

            CONTROL_STATE -> {
                // A controlledBy that is missing or not an object gives no controller. A
                // Controller is built only when name is present, while userId may stay null.
                val by = payload["controlledBy"] as? JsonObject
                Signal.ControlState(
                    lessonId = payload.str("lessonId"),
                    controlledBy = by?.let { o -> o.str("name")?.let { Signal.Controller(o.str("userId"), it) } },
                )
            }

            // sessionId, kind, state and deadline are required; every other field is optional.
            CODE_TASK_SESSION -> Signal.CodeTaskSession(
                sessionId = payload.str("sessionId") ?: return null,
                kind = enumOrNull<SessionKind>(payload.str("kind")) ?: return null,
                state = enumOrNull<SessionState>(payload.str("state")) ?: return null,
                assignmentIds = (payload["assignmentIds"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                deadline = payload.str("deadline") ?: return null,
                lessonId = payload.str("lessonId"),
                examKey = payload.str("examKey"),
                startedAt = payload.str("startedAt"),
                serverTime = payload.str("serverTime"),
                courseId = payload.str("courseId"),
                calendarLessonId = payload.str("calendarLessonId"),
                curriculumLessonId = payload.str("curriculumLessonId"),
            )

            else -> null // ignore unknown event types
        }
    }.getOrNull()
}
