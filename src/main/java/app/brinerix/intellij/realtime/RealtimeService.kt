/*
 * Keeps one app-wide WebSocket open for the signed-in user and turns its inbound frames into
 * message-bus events on the EDT. An auth change or ensureStarted leads to a scheduled connect. The
 * connect builds the URI and a fresh Listener, and that Listener's callbacks reach onOpen, onText
 * and onClose only while it is still the current one. RealtimeProtocol supplies the subscription
 * frames, the reaction to each inbound frame, the backoff delays and the verdict on close codes.
 * The timer is guarded by the instance lock, and the other shared fields are volatile.
 */
package app.brinerix.intellij.realtime

import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.settings.BrinerixSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * One resilient WebSocket to the Brinerix edge, pushing "something
 * changed" so boards refresh in real time instead of waiting for the
 * next poll.
 *
 * The wire mechanics - subscription frames, reconnect delays and close
 * reactions - live in [RealtimeProtocol]. This class is only the
 * IntelliJ seam onto the JDK client: it sends what the protocol asks
 * for, dispatches what it hands back, and turns closes into
 * [CloseReaction]s.
 *
 * It subscribes to the per-user channel (`user:<id>`) and does not
 * open a socket in dev mode.
 */
@Service(Service.Level.APP)
class RealtimeService : Disposable {

    private val log = Logger.getInstance(RealtimeService::class.java)
    /**
     * Holds subscription state across reconnects, so a channel that is no longer used must be
     * passed to forget.
     */
    private val protocol = RealtimeProtocol()

    @Volatile
    private var socket: WebSocket? = null

    /** The current connection, so a superseded socket's late callbacks
     *  are ignored rather than acted on twice. */
    @Volatile
    private var current: Listener? = null

    /** The channel the protocol is currently subscribed to, so a
     *  changed one can be forgotten. */
    @Volatile
    private var channel: String? = null

    /** Last seen identity, to tear down only on a real sign-in change. */
    @Volatile
    private var identity: Pair<String?, String?>? = null

    /**
     * Set by close and by the STOP and DROP_CHANNEL close reactions. While it is true, connect and
     * retryLater do nothing, and only a restart for a signed-in user with a tenant clears it.
     */
    @Volatile
    private var stopped = false

    /** True once a connection to the edge has been established; a later
     *  open is then a reconnect, so listeners resync to cover any
     *  signals missed in between. */
    @Volatile
    private var connectedOnce = false

    /** Consecutive failed connects. Reset on a successful open. */
    private var attempt = 0

    /** The pending timer - the first connect (immediate) or a later
     *  backoff - or null once the connect has run. */
    private var retry: ScheduledFuture<*>? = null

    init {
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(BrinerixEvents.TOPIC, object : BrinerixEvents {
                // Not forced, so a repeated event for the same user and tenant leaves a live
                // socket alone.
                override fun authChanged() = restartIfIdentityChanged()
            })
    }

    /** Start the connection when it is not already scheduled or connecting.
     *  Cheap and idempotent. */
    fun ensureStarted() {
        // Forcing the restart matters because on the first call identity may already equal the
        // current pair, which would otherwise return early without connecting. A connect in
        // flight has a current listener while not stopped, and is left to finish.
        if (socket == null && retry == null && (stopped || current == null)) restartIfIdentityChanged(true)
    }

    /**
     * Process one inbound frame through the real dispatch - the same
     * path the socket listener takes for a text frame.
     */
    fun inject(frame: String) = onText(frame)

    private fun restartIfIdentityChanged(force: Boolean = false) {
        val auth = AuthService.get()
        val account = auth.account
        // Pairs compare by value, so (u1, t1) against (u1, t2) counts as a change and tears down
        // the socket.
        val now = account?.userId to auth.tenantId
        if (!force && now == identity) return
        identity = now
        // close always sets stopped, and it is cleared below only when signed in with a tenant.
        // Signing out therefore leaves no socket and no timer.
        close(WebSocket.NORMAL_CLOSURE)
        if (auth.isSignedIn && auth.tenantId != null) {
            stopped = false
            attempt = 0
            schedule(0)
        }
    }

    @Synchronized
    private fun schedule(delayMillis: Long) {
        // Cancelling the previous timer keeps at most one connect pending. Passing false lets a
        // connect that is already running finish.
        retry?.cancel(false)
        retry = AppExecutorUtil.getAppScheduledExecutorService()
            .schedule({ connect() }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun connect() {
        // Clears the timer under the same lock as schedule, so ensureStarted can tell that nothing
        // is pending any more.
        synchronized(this) { retry = null }
        if (stopped) return

        try {
            val channel = "user:${CodeTasksApi.get().channelUserId()}"
            val previous = this.channel
            // For example, moving from user:a to user:b makes the protocol forget user:a before
            // user:b is subscribed in onOpen.
            if (previous != null && previous != channel) protocol.forget(previous)
            this.channel = channel

            // Dev mode has no socket to open.
            if (BrinerixSettings.get().isDevMode) return

            val auth = AuthService.get()
            val token = auth.accessToken()
            val wsBase = BrinerixSettings.get().apiBaseUrl
                .replaceFirst(Regex("^http"), "ws")
                .substringBefore("/api/")
            val uri = URI.create("$wsBase/ws?token=${URLEncoder.encode(token, Charsets.UTF_8)}")

            val builder = client.newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
            auth.tenantHeader?.let { builder.header("X-Brinerix-Tenant", it) }

            val listener = Listener()
            // Must be set before buildAsync, because every Listener callback and the completion
            // below compare against it.
            current = listener
            // A connect failure reaches this handler rather than the catch below, so both paths
            // end in retryLater.
            builder.buildAsync(uri, listener).whenComplete { ws, error ->
                if (current !== listener) {
                    // Superseded while connecting.
                    ws?.sendClose(WebSocket.NORMAL_CLOSURE, "")
                } else if (error != null) {
                    log.info("Brinerix realtime: connect failed (${error.message})")
                    retryLater()
                } else {
                    socket = ws
                }
            }
        } catch (error: Exception) {
            log.info("Brinerix realtime: not connected (${error.message})")
            retryLater()
        }
    }

    private fun retryLater() {
        if (stopped) return
        // The current count is used before the increment, so the first retry after a success uses
        // backoffMillis(0).
        val delay = RealtimeProtocol.backoffMillis(attempt)
        attempt += 1
        schedule(delay)
    }

    private fun onOpen(ws: WebSocket) {
        attempt = 0
        // With no channel the socket stays open but subscribes to nothing. attempt is reset above
        // either way.
        val channel = this.channel ?: return
        for (frame in protocol.subscribeFrames(listOf(channel))) ws.sendText(frame, true)
        // Only a reconnect triggers a resync, because on the first open there is nothing missed to
        // cover.
        if (connectedOnce) publish { it.resync() }
        connectedOnce = true
    }

    private fun onText(frame: String) {
        // Send replies on the live socket, Deliver forwards one signal, Refresh asks every
        // listener to resync, and None is dropped.
        when (val reaction = protocol.handle(frame)) {
            is Reaction.Send -> socket?.sendText(reaction.frame, true)
            is Reaction.Deliver -> publish { it.signal(reaction.signal) }
            is Reaction.Refresh -> publish { it.resync() }
            Reaction.None -> {}
        }
    }

    private fun onClose(code: Int) {
        socket = null
        when (RealtimeProtocol.onClose(code)) {
            // Both reactions stay stopped until the identity changes or a forced restart runs,
            // since retryLater returns early while stopped.
            CloseReaction.STOP, CloseReaction.DROP_CHANNEL -> stopped = true
            // Both cases go through backoff, and the next connect asks AuthService for the access
            // token again.
            CloseReaction.REFRESH_TOKEN, CloseReaction.RETRY -> retryLater()
        }
    }

    private fun publish(action: (RealtimeListener) -> Unit) {
        // Deliver on the EDT, in any modality.
        ApplicationManager.getApplication().invokeLater({
            // Looks up the publisher on each delivery, inside the EDT task.
            action(ApplicationManager.getApplication().messageBus.syncPublisher(RealtimeListener.TOPIC))
        }, ModalityState.any())
    }

    private fun close(code: Int) {
        synchronized(this) {
            retry?.cancel(false)
            retry = null
        }
        stopped = true
        current = null
        // runCatching swallows a failure to send the close frame, for example when the socket is
        // already closed.
        socket?.let { runCatching { it.sendClose(code, "") } }
        socket = null
    }

    override fun dispose() = close(WebSocket.NORMAL_CLOSURE)

    private inner class Listener : WebSocket.Listener {
        // Collects the parts of a text message until last is true, then empties itself for the
        // next message.
        private val text = StringBuilder()

        override fun onOpen(webSocket: WebSocket) {
            if (current !== this) return
            socket = webSocket
            this@RealtimeService.onOpen(webSocket)
            // The JDK WebSocket delivers nothing further until more is requested, so each callback
            // asks for one message.
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            // A superseded listener returns without requesting more, so its socket receives no
            // further messages.
            if (current !== this) return null
            text.append(data)
            if (last) {
                val frame = text.toString()
                text.setLength(0)
                this@RealtimeService.onText(frame)
            }
            webSocket.request(1)
            return null
        }

        // Binary frames are ignored.
        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? {
            // Close codes from superseded connections are ignored, so they cannot stop or
            // reschedule the current one.
            if (current === this) this@RealtimeService.onClose(statusCode)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            if (current !== this) return
            log.info("Brinerix realtime: connection error (${error.message})")
            // Clearing the socket lets ensureStarted see that it is absent once the retry timer
            // has fired.
            socket = null
            retryLater()
        }
    }

    companion object {
        private val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(10)
        /**
         * One shared client serves every connect. The per-socket builder applies the same connect
         * timeout.
         */
        private val client: HttpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .build()

        /**
         * Returns the single application-level instance.
         */
        fun get(): RealtimeService = service()
    }
}
