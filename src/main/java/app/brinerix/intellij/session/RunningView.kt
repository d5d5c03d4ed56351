/*
 * Immutable value grouping two flags, an attempt count and a CheckStep.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.check.CheckStep

/**
 * Callers may omit perf, which is then true; equality compares all four fields.
 */
data class RunningView(val full: Boolean, val attempt: Int, val step: CheckStep, val perf: Boolean = true)
