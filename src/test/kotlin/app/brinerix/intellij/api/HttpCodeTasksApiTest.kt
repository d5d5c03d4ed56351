/*
 * HttpCodeTasksApi's error mapping against a local HTTP endpoint: no server, a reply cut off, 401,
 * 403 feature_disabled, and another status with its code.
 */
package app.brinerix.intellij.api

import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.auth.NotSignedInException
import app.brinerix.intellij.settings.BrinerixSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HttpCodeTasksApiTest {

    @Test
    fun `maps transport failures and error statuses`() {
        // The dev sign-in stores the fixture account without a server; the calls then go over HTTP.
        val settings = BrinerixSettings.get()
        settings.state.devMode = true
        AuthService.get().signIn()
        settings.state.devMode = false
        AuthService.get().selectTenant(AuthService.get().account!!.memberships.first().tenantId)

        // The course id picks the answer: GET /code-tasks/courses/<id>/tree.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/v1/code-tasks/courses/") { ex ->
                val (status, body) = when (ex.requestURI.path.split('/')[5]) {
                    "lost" -> 200 to "{\"courseId\""
                    "signed-out" -> 401 to ""
                    "disabled" -> 403 to """{"code":"feature_disabled"}"""
                    else -> 409 to """{"type":"urn:brinerix:error:code_task_check_used"}"""
                }
                // A reply cut off: the header promises more bytes than are sent before the close.
                ex.sendResponseHeaders(status, if (status == 200) 1000L else if (body.isEmpty()) -1L else body.length.toLong())
                ex.responseBody.write(body.toByteArray())
                ex.close()
            }
            start()
        }
        try {
            val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
            settings.state.apiBaseUrl = "http://127.0.0.1:$closedPort/api/v1"
            assertEquals(OfflineException::class.java, assertThrows(OfflineException::class.java) { HttpCodeTasksApi().tree("any") }.javaClass)

            settings.state.apiBaseUrl = "http://127.0.0.1:${server.address.port}/api/v1"
            val api = HttpCodeTasksApi()
            assertThrows(ResponseLostException::class.java) { api.tree("lost") }
            assertThrows(NotSignedInException::class.java) { api.tree("signed-out") }
            assertThrows(FeatureDisabledException::class.java) { api.tree("disabled") }
            val other = assertThrows(ApiException::class.java) { api.tree("used") }
            assertEquals(409 to "code_task_check_used", other.status to other.code)
        } finally {
            server.stop(0)
        }
    }
}
