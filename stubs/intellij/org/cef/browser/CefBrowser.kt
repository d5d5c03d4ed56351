/* Stand-in for the embedded browser's API (there is no browser engine here): a browser and its frame. */
package org.cef.browser

open class CefBrowser {
    open fun executeJavaScript(code: String, url: String, line: Int) {}
}

open class CefFrame
