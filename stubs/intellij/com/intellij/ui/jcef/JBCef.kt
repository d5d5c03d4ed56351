/*
 * Stand-in for the IntelliJ Platform: the embedded browser. There is no browser engine here, so
 * isSupported() is false and the browser and JS query only keep what they are given (scripts, load
 * and query handlers); they exist for code that is only run when the engine is supported.
 */
package com.intellij.ui.jcef

import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandlerAdapter
import javax.swing.JComponent
import javax.swing.JPanel

object JBCefApp {
    @JvmStatic fun isSupported() = false
}

class JBCefClient internal constructor() {
    internal val loadHandlers = mutableListOf<CefLoadHandlerAdapter>()
    fun addLoadHandler(handler: CefLoadHandlerAdapter, browser: CefBrowser): JBCefClient = apply { loadHandlers += handler }
}

open class JBCefBrowserBase {
    val component: JComponent = JPanel()
    val cefBrowser = CefBrowser()
    val jbCefClient = JBCefClient()

    /** With no engine the page counts as loaded at once. */
    fun loadHTML(html: String) = jbCefClient.loadHandlers.forEach { it.onLoadEnd(cefBrowser, null, 200) }
    fun dispose() {}
}

class JBCefBrowser : JBCefBrowserBase()

class JBCefJSQuery private constructor() {
    class Response(val response: String?)

    /** What the page's injected call would reach; here only tests call them. */
    val handlers = mutableListOf<(String) -> Response?>()

    fun addHandler(handler: (String) -> Response?) { handlers += handler }
    fun inject(jsArgName: String): String = ""
    fun dispose() {}

    companion object {
        @JvmStatic fun create(browser: JBCefBrowserBase) = JBCefJSQuery()
    }
}
