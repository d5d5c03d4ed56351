package app.brinerix.intellij.api

import java.io.IOException

/**
 * Thrown when the network is unreachable.
 */
open class OfflineException(cause: IOException) : RuntimeException(cause.message, cause)
