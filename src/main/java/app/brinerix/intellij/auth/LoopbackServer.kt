/*
 * A one-shot HTTP server on a free port of 127.0.0.1 that receives the browser's redirect after
 * sign-in. It answers the callback with a small HTML page and hands the authorization code to
 * awaitCode once the state matches; a wrong state, an error callback, a timeout or cancel() make
 * awaitCode throw instead.
 */
package app.brinerix.intellij.auth

import com.intellij.openapi.progress.ProcessCanceledException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class LoopbackServer(
    private val expectedState: String,
    private val page: (ok: Boolean) -> String,
) : AutoCloseable {

    private val result = CompletableFuture<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext(Pkce.CALLBACK_PATH) { exchange ->
            val params = query(exchange.requestURI.rawQuery)
            val code = params["code"]
            val ok = code != null && params["state"] == expectedState
            val body = page(ok).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            // Only the first callback counts; a later one finds the future already completed.
            if (ok) result.complete(code)
            else result.completeExceptionally(IllegalStateException("sign-in callback refused: ${params["error"] ?: "state mismatch"}"))
        }
        server.start()
    }

    /**
     * Blocks until the callback arrives. Throws TimeoutException after [seconds], IllegalStateException
     * for a refused callback, and ProcessCanceledException after cancel(), so the progress task
     * ends as cancelled rather than failed.
     */
    fun awaitCode(seconds: Long): String = try {
        result.get(seconds, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }

    fun cancel() {
        result.completeExceptionally(ProcessCanceledException())
    }

    override fun close() = server.stop(0)

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
}
