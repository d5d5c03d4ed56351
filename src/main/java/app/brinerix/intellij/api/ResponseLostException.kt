package app.brinerix.intellij.api

import java.io.IOException

/**
 * The request may have reached the server but its response did not arrive.
 */
class ResponseLostException(cause: IOException) : OfflineException(cause)
