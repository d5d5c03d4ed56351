/*
 * Stands in for the backend the plugin talks to outside dev mode: one server on 127.0.0.1, on the
 * port given as the first argument, serving the sign-in service (SignInStandIn), the REST API
 * (RestApiStandIn), and the realtime WebSocket at /ws with the teacher-action posts under /teacher/
 * (RealtimeStandIn). Every answer carries a Date header, which NanoHTTPD adds.
 */
package app.brinerix.standin

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.util.brinerixJson
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BackendStandIn(port: Int) : NanoWSD("127.0.0.1", port) {

    /** The dev account (dev/fixtures/account.json) every sign-in approves as. */
    private val account = brinerixJson.decodeFromString(Account.serializer(), AuthService.devResource("account.json"))
    private val signIn = SignInStandIn(account)
    private val rest = RestApiStandIn(account, signIn)
    private val realtime = RealtimeStandIn(account)

    override fun openWebSocket(session: IHTTPSession): WebSocket = realtime.Socket(session)

    override fun serve(session: IHTTPSession): Response {
        // A socket without a live access token is refused before the upgrade.
        if (isWebsocketRequested(session) && !signIn.isAccessToken(session.parameters["token"]?.firstOrNull())) {
            return problem(401, "unauthorized")
        }
        return super.serve(session)
    }

    override fun serveHttp(session: IHTTPSession): Response {
        // The body is read whole up front, so a kept-alive connection stays in step.
        val body = session.inputStream.readNBytes(session.headers["content-length"]?.toInt() ?: 0)
        return try {
            when {
                session.uri.startsWith("/realms/") -> signIn.serve(session, body)
                session.uri.startsWith("/api/v1/") -> rest.serve(session, body)
                session.uri.startsWith("/teacher/") && session.method == Method.POST -> realtime.teacher(session)
                else -> problem(404, "not_found")
            }
        } catch (e: ApiException) {
            problem(e.status, e.code)
        } catch (e: Exception) {
            e.printStackTrace()
            problem(500, "internal_error")
        }
    }

    companion object {
        /** Starts a stand-in on [port] (0 picks a free one); sockets never time out. */
        fun start(port: Int): BackendStandIn = BackendStandIn(port).apply { start(0, false) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8765)
            println("Backend stand-in on http://127.0.0.1:${server.listeningPort} (API /api/v1, sign-in /realms/…, socket /ws, teacher actions /teacher/…)")
            Thread.currentThread().join()
        }
    }
}

internal fun json(status: Int, text: String): NanoHTTPD.Response =
    NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(status) ?: NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json", text)

internal fun <T> json(serializer: SerializationStrategy<T>, value: T): NanoHTTPD.Response = json(200, brinerixJson.encodeToString(serializer, value))

/** An error answer: the status with {"code": …}. */
internal fun problem(status: Int, code: String?): NanoHTTPD.Response = json(status, buildJsonObject { put("code", code) }.toString())

internal fun noContent(): NanoHTTPD.Response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, null, "")
