package app.brinerix.intellij.api

/** An error reply from the server: HTTP [status], the machine error [code] used to look up the shown text in
 *  [ApiErrors], and the server's own [message]. */
open class ApiException(val status: Int, val code: String?, message: String) : RuntimeException(message)
