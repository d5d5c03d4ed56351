package app.brinerix.intellij.realtime

/**
 * What a socket close implies, derived from the close code.
 */
internal enum class CloseReaction { STOP, REFRESH_TOKEN, DROP_CHANNEL, RETRY }
