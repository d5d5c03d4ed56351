/* Stand-in for the embedded browser's API (there is no browser engine here): page load callbacks. */
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame

abstract class CefLoadHandlerAdapter {
    open fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {}
}
