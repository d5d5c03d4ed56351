/*
 * Stand-in for the IntelliJ Platform: the embedded browser. There is no browser engine here, so
 * isSupported() is false and the browser and JS query do nothing; they exist for code that is only
 * run when the engine is supported.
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
    fun addLoadHandler(handler: CefLoadHandlerAdapter, browser: CefBrowser): JBCefClient = this
}

open class JBCefBrowserBase {
    val component: JComponent = JPanel()
    val cefBrowser = CefBrowser()
    val jbCefClient = JBCefClient()

    fun loadHTML(html: String) {}
    fun dispose() {}
}

class JBCefBrowser : JBCefBrowserBase()

class JBCefJSQuery private constructor() {
    class Response(val response: String?)

    fun addHandler(handler: (String) -> Response?) {}
    fun inject(jsArgName: String): String = ""
    fun dispose() {}

    companion object {
        @JvmStatic fun create(browser: JBCefBrowserBase) = JBCefJSQuery()
    }
}
