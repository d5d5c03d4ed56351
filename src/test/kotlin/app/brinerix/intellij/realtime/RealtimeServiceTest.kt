/*
 * RealtimeService against the backend stand-in: signed in through the stand-in's sign-in service,
 * it receives a frame a teacher action pushed, and after the stand-in drops every connection it
 * resumes by seq and gets the frame pushed while it was away.
 */
package app.brinerix.intellij.realtime

import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.standin.BackendStandIn
import com.intellij.openapi.application.ApplicationManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class RealtimeServiceTest {

    private val http = HttpClient.newHttpClient()

    private fun post(url: String) {
        http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
    }

    @Test
    fun `receives a pushed frame and resumes by seq after a reconnect`() {
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val server = BackendStandIn.start(port)
        val base = "http://127.0.0.1:$port"
        try {
            val state = BrinerixSettings.get().state
            state.devMode = false
            state.apiBaseUrl = "$base/api/v1"
            state.keycloakUrl = base
            val auth = AuthService.get()
            auth.signIn()
            auth.selectTenant(auth.account!!.memberships.first().tenantId)

            val signals = LinkedBlockingQueue<Signal>()
            ApplicationManager.getApplication().messageBus.connect().subscribe(RealtimeListener.TOPIC, object : RealtimeListener {
                override fun signal(signal: Signal) {
                    signals += signal
                }
            })
            RealtimeService.get().ensureStarted()

            // A frame pushed before the socket subscribed is not replayed, so post until one arrives.
            var first: Signal? = null
            repeat(50) {
                if (first == null) {
                    post("$base/teacher/lesson/start")
                    first = signals.poll(200, TimeUnit.MILLISECONDS)
                }
            }
            assertInstanceOf(Signal.LessonStarted::class.java, first)

            // Stopping drops every connection and keeps the channel's frames; the client retries
            // after a second, so the next frame is pushed while it is away.
            server.stop()
            server.start(0, false)
            post("$base/teacher/lesson/end")
            val resumed = generateSequence { signals.poll(15, TimeUnit.SECONDS) }.first { it !is Signal.LessonStarted }
            assertEquals(Signal.LessonEnded("dev-live-lesson"), resumed)
        } finally {
            // Signing out closes the socket, so nothing keeps retrying after the test.
            AuthService.get().signOut()
            server.stop()
        }
    }
}
