/*
 * Turns the code-tasks client interface into blocking HTTP calls. Each public method builds a
 * request with request(), which adds the auth, tenant, client and accept headers, then hands it to
 * send(). send() runs the exchange, passes the response's Date header to ServerClock, and turns
 * transport failures and non-2xx statuses into exceptions. The caller then decodes the JSON body
 * or returns the raw bytes. Most paths resolve against the code-tasks base URL, a few pass root =
 * apiBase, and all instances share one HttpClient in the companion object.
 */
package app.brinerix.intellij.api

import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.auth.NotSignedInException
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.intellij.timed.ServerClock
import app.brinerix.intellij.util.brinerixJson
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [CodeTasksApi] over `java.net.http.HttpClient`. Every request carries `Authorization: Bearer <access>`,
 * the picked `X-Brinerix-Tenant`, an `X-Client` UA and `Accept: application/json`.
 */
class HttpCodeTasksApi : CodeTasksApi {

    /**
     * Read once when the instance is created, as is apiBase, while daily and restartDaily read
     * apiBaseUrl from settings on every call.
     */
    private val base = BrinerixSettings.get().codeTasksBaseUrl
    /** The API root (not `/code-tasks`) for endpoints outside the code-tasks family, e.g. `/users/names`. */
    private val apiBase = BrinerixSettings.get().apiBaseUrl

    override fun courses(): List<CourseDto> = getJson("/courses", ListSerializer(CourseDto.serializer()))

    override fun tree(courseId: String): CourseTreeDto = getJson("/courses/$courseId/tree", CourseTreeDto.serializer())

    /**
     * The zip bytes are returned undecoded, but a non-2xx status still throws inside send.
     */
    override fun project(courseId: String): ByteArray =
        send(request("/courses/$courseId/project").GET()).body()

    override fun bundle(assignmentId: String): ByteArray =
        send(request("/tasks/$assignmentId/bundle").GET()).body()

    /**
     * A bodiless POST; the server's reply is decoded as the check that was started.
     */
    override fun startCheck(assignmentId: String): CheckDto =
        decode(send(request("/tasks/$assignmentId/checks").POST(HttpRequest.BodyPublishers.noBody())), CheckDto.serializer())

    /**
     * Builds the multipart/form-data body by hand: the zip goes in a "files" part, the result JSON
     * goes in a "result" part, and a closing delimiter follows.
     */
    override fun submit(assignmentId: String, files: ByteArray, resultJson: String): SubmissionAcceptedDto {
        // A random UUID in the boundary makes it very unlikely to occur inside the zip or JSON
        // bytes, which would split a part early.
        val boundary = "brinerix-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream().apply {
            // Writes one part: the delimiter line, its headers, the blank line that ends them
            // (CRLF CRLF), the raw content, then a CRLF before the next delimiter.
            fun part(headers: String, content: ByteArray) {
                write("--$boundary\r\n$headers\r\n\r\n".toByteArray())
                write(content)
                write("\r\n".toByteArray())
            }
            part("Content-Disposition: form-data; name=\"files\"; filename=\"files.zip\"\r\nContent-Type: application/zip", files)
            part("Content-Disposition: form-data; name=\"result\"\r\nContent-Type: application/json", resultJson.toByteArray())
            // The closing delimiter is the boundary with two trailing dashes, and it must come
            // after every part.
            write("--$boundary--\r\n".toByteArray())
        }.toByteArray()

        // The Content-Type header must name the same boundary string that was written into the
        // body.
        val req = request("/tasks/$assignmentId/submissions")
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        return decode(send(req), SubmissionAcceptedDto.serializer())
    }

    override fun submissions(assignmentId: String): List<SubmissionDto> =
        getJson("/tasks/$assignmentId/submissions", ListSerializer(SubmissionDto.serializer()))

    override fun submission(submissionId: String): SubmissionDto = getJson("/submissions/$submissionId", SubmissionDto.serializer())

    override fun hints(assignmentId: String): HintsDto = getJson("/tasks/$assignmentId/hints", HintsDto.serializer())

    override fun revealHint(assignmentId: String): HintsDto =
        decode(send(request("/tasks/$assignmentId/hints/reveal").POST(HttpRequest.BodyPublishers.noBody())), HintsDto.serializer())

    override fun latestCode(assignmentId: String): List<CodeFileDto> {
        val resp = send(request("/tasks/$assignmentId/latest-code").GET())
        // No saved code comes back as 204 or an empty body, so it becomes an empty list; decoding
        // an empty string would fail.
        if (resp.statusCode() == 204 || resp.body().isEmpty()) return emptyList()
        return decode(resp, LatestCodeDto.serializer()).files
    }

    override fun submissionFiles(submissionId: String): List<CodeFileDto> =
        getJson("/submissions/$submissionId/files", CodeFilesDto.serializer()).files

    /**
     * Asks the names endpoint for a single id and returns the display name only if that exact id
     * is among the items, otherwise null.
     */
    override fun userName(userId: String): String? {
        val items = getJson(
            "/users/names?ids=${URLEncoder.encode(userId, Charsets.UTF_8)}",
            UserNameListDto.serializer(),
            root = apiBase,
        ).items
        // Matching on id keeps this from returning another user's name if the server sends extra
        // items.
        return items.firstOrNull { it.id == userId }?.displayName
    }

    override fun lessonNotes(lessonId: String): LessonNotesDto =
        getJson("/lessons/$lessonId/notes?curriculum=true", LessonNotesDto.serializer())

    override fun openSessions(): List<OpenSessionDto> = getJson("/sessions/open", ListSerializer(OpenSessionDto.serializer()))

    override fun startExam(courseId: String, examKey: String): ExamStartDto =
        decode(send(request("/exams/$courseId/$examKey/start").POST(HttpRequest.BodyPublishers.noBody())), ExamStartDto.serializer())

    override fun finishSession(sessionId: String) {
        send(request("/code-task-sessions/$sessionId/finish", root = apiBase).POST(HttpRequest.BodyPublishers.noBody()))
    }

    /**
     * Reads /me as a loose JSON tree, not as a DTO. If the "user" object, its "userId" key or a
     * non-null value is missing, the call ends in a locally made ApiException with status 500.
     */
    override fun channelUserId(): String =
        (brinerixJson.parseToJsonElement(send(request("/me", root = apiBase).GET()).body().decodeToString())
            .jsonObject["user"] as? JsonObject)?.get("userId")?.jsonPrimitive?.contentOrNull
            ?: throw ApiException(500, "no_user_id", "GET /me without user.userId")

    /**
     * The response body is ignored, but an error status still throws from send.
     */
    override fun telemetry(bodyJson: String) {
        send(request("/telemetry").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(bodyJson)))
    }

    /**
     * The courseId is URL-encoded because it goes into the query string and not the path.
     */
    override fun daily(courseId: String): DailyDto = getJson(
        "/code-task-daily?courseId=${URLEncoder.encode(courseId, Charsets.UTF_8)}",
        DailyDto.serializer(),
        root = BrinerixSettings.get().apiBaseUrl,
    )

    override fun restartDaily(assignmentId: String, files: List<RestartFileDto>) {
        // The file list is wrapped in RestartDto and sent as the JSON body.
        val body = brinerixJson.encodeToString(RestartDto.serializer(), RestartDto(files))
        send(
            request("/code-task-daily/$assignmentId/restart", root = BrinerixSettings.get().apiBaseUrl)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)),
        )
    }

    private fun <T> getJson(path: String, strategy: DeserializationStrategy<T>, root: String = base): T =
        decode(send(request(path, root).GET()), strategy)

    /**
     * Kotlin's String(ByteArray) decodes as UTF-8, and any decoding failure from brinerixJson
     * reaches the caller.
     */
    private fun <T> decode(resp: HttpResponse<ByteArray>, strategy: DeserializationStrategy<T>): T =
        brinerixJson.decodeFromString(strategy, String(resp.body()))

    // ── plumbing ───────────────────────────────────────────────────────────────────────────────

    private fun request(path: String, root: String = base): HttpRequest.Builder {
        // A missing tenant fails with NotSignedInException before any network traffic, and the
        // access token is fetched again for every request.
        val auth = AuthService.get()
        val tenant = auth.tenantHeader ?: throw NotSignedInException()
        // A token renewal that fails on the network leaves this request unsent, so it is offline.
        val token = try { auth.accessToken() } catch (e: IOException) { throw OfflineException(e) }
        return HttpRequest.newBuilder(URI.create("$root$path"))
            .timeout(Duration.ofSeconds(60))
            .header("Authorization", "Bearer $token")
            .header("X-Brinerix-Tenant", tenant)
            .header("X-Client", "intellij/$version")
            .header("Accept", "application/json")
    }

    /**
     * Every call goes through here, so non-2xx handling and clock sampling apply to all endpoints
     * alike.
     */
    private fun send(builder: HttpRequest.Builder): HttpResponse<ByteArray> {
        // Clock sample: bracket the exchange with wall-clock reads around the response's `Date` header.
        val requestSentAt = Instant.now()
        // An IOException is split in two: no connection at all becomes OfflineException, and
        // anything after a connection was made becomes ResponseLostException.
        val resp = try {
            client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: IOException) {
            throw if (isConnectionFailure(e)) OfflineException(e) else ResponseLostException(e)
        }
        // An unparseable Date header is dropped quietly. The server instant is bracketed by the
        // client time before sending and after the reply arrived.
        resp.headers().firstValue("Date").ifPresent { date ->
            val serverInstant = runCatching { Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(date)) }.getOrNull()
            if (serverInstant != null) {
                // Sampled for every completed exchange, error statuses included.
                ServerClock.observe(
                    serverTime = serverInstant,
                    sentAt = requestSentAt,
                    receivedAt = Instant.now(),
                    secondPrecision = true,
                )
            }
        }
        val status = resp.statusCode()
        if (status !in 200..299) {
            // Prefers a "code" field, else "type" without its prefix, so
            // "urn:brinerix:error:feature_disabled" gives "feature_disabled". A non-JSON or
            // non-object body yields null.
            val code = runCatching {
                val el = brinerixJson.parseToJsonElement(String(resp.body())).jsonObject
                el["code"]?.jsonPrimitive?.contentOrNull
                    ?: el["type"]?.jsonPrimitive?.contentOrNull?.removePrefix("urn:brinerix:error:")
            }.getOrNull()
            // Checks run in order: 403 with feature_disabled first, then any 401 whatever its
            // code, then a generic ApiException with a message such as "HTTP 404 not_found" or
            // just "HTTP 500".
            if (status == 403 && code == "feature_disabled") throw FeatureDisabledException()
            if (status == 401) throw NotSignedInException()
            throw ApiException(status, code, "HTTP $status${if (code != null) " $code" else ""}")
        }
        return resp
    }

    companion object {
        /**
         * One client is shared by all instances. Redirect.NORMAL follows redirects except those
         * from HTTPS to HTTP.
         */
        private val client: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        /** The plugin version string (for the `X-Client` header), or "0.0.0" when the plugin isn't found. */
        val version: String by lazy {
            // Lazy, so the plugin lookup runs on the first request and the result is reused after
            // that.
            PluginManagerCore.getPlugin(PluginId.getId("app.brinerix.plugin"))?.version ?: "0.0.0"
        }

        /**
         * True for "couldn't reach the server at all" — no TCP connection could be established. A lost
         * response (connection made, reply lost) is never it.
         */
        fun isConnectionFailure(e: IOException): Boolean =
            e is HttpConnectTimeoutException ||
                e is ConnectException ||
                e is UnknownHostException ||
                e is NoRouteToHostException ||
                e.cause is UnresolvedAddressException
    }
}
