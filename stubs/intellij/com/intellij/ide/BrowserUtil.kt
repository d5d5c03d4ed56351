/*
 * Stand-in for the IntelliJ Platform: BrowserUtil. It stands in for the user's browser: the URL is
 * requested on a pooled thread and every redirect is followed (loopback ones included).
 */
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object BrowserUtil {
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()

    @JvmStatic
    fun browse(url: String) {
        AppExecutorUtil.getAppExecutorService().execute {
            try {
                val response = client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.discarding())
                Logger.getInstance(BrowserUtil::class.java).info("Browsed $url: ${response.statusCode()} at ${response.uri()}")
            } catch (e: Exception) {
                Logger.getInstance(BrowserUtil::class.java).warn("Cannot browse $url", e)
            }
        }
    }
}
