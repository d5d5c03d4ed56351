/*
 * Enumerates the check stages, declared in the order compile, tests, perf, style, send.
 */
package app.brinerix.intellij.check

enum class CheckStep { COMPILE, TESTS, PERF, STYLE, SEND }
