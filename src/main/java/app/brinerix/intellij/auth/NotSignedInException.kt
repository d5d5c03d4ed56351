/*
 * Thrown when a call needs a signed-in account with a chosen school and there is none, or the
 * server no longer accepts the session.
 */
package app.brinerix.intellij.auth

class NotSignedInException : RuntimeException("not signed in")
