/* Stand-in for the embedded browser's API (there is no browser engine here): a browser and its frame. */
package org.cef.browser

open class CefBrowser {
    /** Scripts asked for so far; no engine runs them. */
    val executed = mutableListOf<String>()

    open fun executeJavaScript(code: String, url: String, line: Int) { executed += code }
}

open class CefFrame
