/*
 * A closed set of session kinds, so adding one breaks exhaustive when expressions over it.
 */
package app.brinerix.intellij.realtime

enum class SessionKind { QUIZ, EXAM }
