/*
 * Stands in for the realtime edge. The WebSocket at /ws?token=… answers subscribe with subscribed
 * and the channel's seq (then the frames after `since`, or gap when `since` is ahead), ping with
 * pong, and pushes message frames with a rising seq and an event_id to the subscribers of
 * user:<id>. The teacher actions come as posts under /teacher/ and push frames that it builds with
 * the types and payloads that dev/FakeRealtime injects in dev mode; the quiz ones first change the
 * session where FakeCodeTasksApi holds it.
 */
package app.brinerix.standin

import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.util.brinerixJson
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class RealtimeStandIn(account: Account) {

    private val channel = "user:${account.userId}"
    /** Frames sent per channel; a frame's seq is its place in the list, from 1. */
    private val history = HashMap<String, MutableList<String>>()
    /** Open sockets and the channel each subscribed to. */
    private val subscribers = HashMap<Socket, String>()

    /**
     * POST /teacher/lesson/start|end, control/on|off, task/push, quiz/start|extend|end (quiz/start
     * takes ?seconds=, 300 by default); answers the frame it pushed.
     */
    fun teacher(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val now = Instant.now()
        val frame = when (val action = session.uri.removePrefix("/teacher/")) {
            "lesson/start" -> push("lesson_started") {
                put("lessonId", LESSON_ID)
                put("startedAt", now.toString())
                put("endsAt", now.plusSeconds(3600).toString())
                put("topic", "Tablice w miejscu")
                put("teacherName", TEACHER)
            }
            "lesson/end" -> push("lesson_ended") { put("lessonId", LESSON_ID) }
            "control/on", "control/off" -> push("control_state") {
                put("lessonId", LESSON_ID)
                if (action == "control/on") {
                    putJsonObject("controlledBy") {
                        put("userId", "dev-teacher")
                        put("name", TEACHER)
                    }
                } else {
                    put("controlledBy", JsonNull)
                }
            }
            "task/push" -> push("code_task_pushed") {
                put("lessonId", LESSON_ID)
                put("assignmentId", QUIZ_TASK)
                put("teacherId", FakeCodeTasksApi.DEV_TEACHER_ID)
            }
            "quiz/start", "quiz/extend", "quiz/end" -> {
                val api = FakeCodeTasksApi.instance
                val seconds = session.parameters["seconds"]?.firstOrNull()?.toLongOrNull() ?: 300L
                val (state, quiz) = when (action) {
                    "quiz/start" -> "STARTED" to api.startQuiz(QUIZ_TASK, seconds)
                    "quiz/extend" -> "EXTENDED" to api.activeQuiz()?.let { api.extendSession(it.id, 120) }
                    else -> "ENDED" to api.activeQuiz()?.let { api.endSession(it.id) }
                }
                quiz ?: return problem(409, "no_active_quiz")
                push("code_task_session") {
                    put("sessionId", quiz.id)
                    put("kind", "QUIZ")
                    put("state", state)
                    putJsonArray("assignmentIds") { quiz.assignmentIds.forEach { add(it) } }
                    put("deadline", quiz.deadline.toString())
                    put("lessonId", LESSON_ID)
                    put("courseId", quiz.courseId)
                    put("startedAt", quiz.startedAt.toString())
                    put("serverTime", now.toString())
                }
            }
            else -> return problem(404, "not_found")
        }
        return json(200, frame)
    }

    /** Appends a message frame to the channel's history and sends it to its subscribers. */
    @Synchronized
    private fun push(type: String, payload: JsonObjectBuilder.() -> Unit): String {
        val frames = history.getOrPut(channel) { mutableListOf() }
        val frame = buildJsonObject {
            put("op", "message")
            put("channel", channel)
            put("type", type)
            put("payload", buildJsonObject(payload))
            put("seq", frames.size + 1)
            put("event_id", UUID.randomUUID().toString())
        }.toString()
        frames += frame
        subscribers.filterValues { it == channel }.keys.forEach { it.trySend(frame) }
        return frame
    }

    @Synchronized
    private fun subscribe(socket: Socket, channel: String, since: Long?) {
        val frames = history[channel].orEmpty()
        subscribers[socket] = channel
        socket.trySend(buildJsonObject { put("op", "subscribed"); put("channel", channel); put("seq", frames.size) }.toString())
        if (since != null && since > frames.size) {
            socket.trySend(buildJsonObject { put("op", "gap"); put("channel", channel) }.toString())
        } else if (since != null) {
            frames.drop(since.toInt()).forEach(socket::trySend)
        }
    }

    @Synchronized
    private fun drop(socket: Socket) {
        subscribers.remove(socket)
    }

    inner class Socket(session: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(session) {
        override fun onOpen() {}

        override fun onMessage(message: NanoWSD.WebSocketFrame) {
            val o = runCatching { brinerixJson.parseToJsonElement(message.textPayload).jsonObject }.getOrNull() ?: return
            when (o.str("op")) {
                "subscribe" -> subscribe(this, o.str("channel") ?: return, o["since"]?.jsonPrimitive?.longOrNull)
                "ping" -> trySend("""{"op":"pong"}""")
            }
        }

        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) = drop(this)

        override fun onException(exception: IOException) = drop(this)

        override fun onPong(pong: NanoWSD.WebSocketFrame) {}

        /** A socket that went away is dropped when its close or error arrives, so a failed send is ignored. */
        fun trySend(text: String) {
            runCatching { send(text) }
        }

        private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    }

    private companion object {
        const val LESSON_ID = "dev-live-lesson"
        const val TEACHER = "Jan Kowalski"
        const val QUIZ_TASK = "dev-asg-max-element"
    }
}
