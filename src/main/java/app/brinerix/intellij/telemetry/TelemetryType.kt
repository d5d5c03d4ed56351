/*
 * Names the kinds of telemetry events, with one constant per kind.
 */
package app.brinerix.intellij.telemetry

enum class TelemetryType { EDIT, PASTE, RUN_LOCAL, COMPILE_ERROR, FOCUS_IN, FOCUS_OUT, EXTERNAL_CHANGE, COMPLETION_ACCEPTED, AI_PLUGINS }
