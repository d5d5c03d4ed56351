/*
 * Session lifecycle states, whose declaration order fixes each constant's ordinal and compareTo
 * result.
 */
package app.brinerix.intellij.realtime

enum class SessionState { STARTED, EXTENDED, ENDED }
