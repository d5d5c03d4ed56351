/*
 * Stands in for the REST API under /api/v1, with the paths and methods HttpCodeTasksApi and
 * AuthService call. Each request needs a live access token and, all but GET /me, an
 * X-Brinerix-Tenant of the dev account's schools. The answers come from the plugin's own
 * FakeCodeTasksApi, encoded with the DTO serializers; what the fake throws goes out as its status
 * with {"code": …}.
 */
package app.brinerix.standin

import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.CodeFilesDto
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.api.CourseTreeDto
import app.brinerix.intellij.api.DailyDto
import app.brinerix.intellij.api.ExamStartDto
import app.brinerix.intellij.api.HintsDto
import app.brinerix.intellij.api.LatestCodeDto
import app.brinerix.intellij.api.LessonNotesDto
import app.brinerix.intellij.api.OpenSessionDto
import app.brinerix.intellij.api.RestartDto
import app.brinerix.intellij.api.SubmissionAcceptedDto
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.api.UserNameDto
import app.brinerix.intellij.api.UserNameListDto
import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.util.brinerixJson
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class RestApiStandIn(private val account: Account, private val signIn: SignInStandIn) {

    private val api = FakeCodeTasksApi.instance

    fun serve(session: NanoHTTPD.IHTTPSession, body: ByteArray): NanoHTTPD.Response {
        if (!signIn.isAccessToken(session.headers["authorization"]?.removePrefix("Bearer "))) return problem(401, "unauthorized")
        val request = "${session.method} ${session.uri.removePrefix("/api/v1")}"
        if (request == "GET /me") return json(200, me())
        val tenant = session.headers["x-brinerix-tenant"]
        if (account.memberships.none { tenant == it.subdomain || tenant == it.tenantId }) return problem(403, "tenant_forbidden")

        fun on(pattern: String): List<String>? = args(request, pattern)
        fun param(name: String): String = session.parameters[name]?.firstOrNull().orEmpty()

        on("GET /code-tasks/courses")?.let { return json(ListSerializer(CourseDto.serializer()), api.courses()) }
        on("GET /code-tasks/courses/*/tree")?.let { (id) -> return json(CourseTreeDto.serializer(), api.tree(id)) }
        on("GET /code-tasks/courses/*/project")?.let { (id) -> return zip(api.project(id)) }
        on("GET /code-tasks/tasks/*/bundle")?.let { (id) -> return zip(api.bundle(id)) }
        on("POST /code-tasks/tasks/*/checks")?.let { (id) -> return json(CheckDto.serializer(), api.startCheck(id)) }
        on("POST /code-tasks/tasks/*/submissions")?.let { (id) ->
            val parts = multipart(body, session.headers["content-type"].orEmpty().substringAfter("boundary="))
            val accepted = api.submit(id, parts["files"] ?: ByteArray(0), String(parts["result"] ?: ByteArray(0), Charsets.UTF_8))
            return json(SubmissionAcceptedDto.serializer(), accepted)
        }
        on("GET /code-tasks/tasks/*/submissions")?.let { (id) -> return json(ListSerializer(SubmissionDto.serializer()), api.submissions(id)) }
        on("GET /code-tasks/submissions/*")?.let { (id) -> return json(SubmissionDto.serializer(), api.submission(id)) }
        on("GET /code-tasks/submissions/*/files")?.let { (id) -> return json(CodeFilesDto.serializer(), CodeFilesDto(api.submissionFiles(id))) }
        on("GET /code-tasks/tasks/*/hints")?.let { (id) -> return json(HintsDto.serializer(), api.hints(id)) }
        on("POST /code-tasks/tasks/*/hints/reveal")?.let { (id) -> return json(HintsDto.serializer(), api.revealHint(id)) }
        on("GET /code-tasks/tasks/*/latest-code")?.let { (id) ->
            // The fake restores the latest submission's files; none gives 204.
            val files = api.latestCode(id)
            val latest = api.submissions(id).firstOrNull() ?: return noContent()
            return json(LatestCodeDto.serializer(), LatestCodeDto(source = "submission", submissionId = latest.submissionId, at = latest.submittedAt, files = files))
        }
        on("GET /code-tasks/lessons/*/notes")?.let { (id) -> return json(LessonNotesDto.serializer(), api.lessonNotes(id)) }
        on("GET /code-tasks/sessions/open")?.let { return json(ListSerializer(OpenSessionDto.serializer()), api.openSessions()) }
        on("POST /code-tasks/exams/*/*/start")?.let { (courseId, examKey) -> return json(ExamStartDto.serializer(), api.startExam(courseId, examKey)) }
        on("POST /code-tasks/telemetry")?.let { return noContent().also { api.telemetry(String(body, Charsets.UTF_8)) } }
        on("GET /users/names")?.let {
            val items = param("ids").split(',').mapNotNull { id -> api.userName(id)?.let { UserNameDto(id, it) } }
            return json(UserNameListDto.serializer(), UserNameListDto(items))
        }
        on("POST /code-task-sessions/*/finish")?.let { (id) -> return noContent().also { api.finishSession(id) } }
        on("GET /code-task-daily")?.let { return json(DailyDto.serializer(), api.daily(param("courseId"))) }
        on("POST /code-task-daily/*/restart")?.let { (id) ->
            val restart = brinerixJson.decodeFromString(RestartDto.serializer(), String(body, Charsets.UTF_8))
            return noContent().also { api.restartDaily(id, restart.files) }
        }
        return problem(404, "not_found")
    }

    /** GET /me: the account's id and schools, as AuthService and channelUserId read them. */
    private fun me(): String = buildJsonObject {
        putJsonObject("user") {
            put("userId", account.userId)
            putJsonArray("memberships") {
                account.memberships.forEach { m ->
                    addJsonObject {
                        put("tenantId", m.tenantId)
                        put("subdomain", m.subdomain)
                        put("tenantName", m.name)
                    }
                }
            }
        }
    }.toString()

    /** The `*` segments of [pattern] when [request] ("METHOD /path") matches it, else null. */
    private fun args(request: String, pattern: String): List<String>? {
        val got = request.split('/')
        val want = pattern.split('/')
        if (got.size != want.size || want.indices.any { want[it] != "*" && want[it] != got[it] }) return null
        return want.indices.filter { want[it] == "*" }.map { got[it] }
    }

    private fun zip(bytes: ByteArray): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/zip", ByteArrayInputStream(bytes), bytes.size.toLong())

    /** The parts of a multipart/form-data body by name; Latin-1 keeps every byte as one char. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { part ->
            val name = part.substringBefore("\r\n\r\n").substringAfter("name=\"").substringBefore('"')
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
}
