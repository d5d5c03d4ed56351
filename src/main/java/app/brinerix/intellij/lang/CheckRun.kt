package app.brinerix.intellij.lang

import app.brinerix.intellij.check.StyleOutcome
import app.brinerix.intellij.check.TestCaseReport

/**
 * Outcome of one check, language-neutral.
 */
data class CheckRun(
    val exitCode: Int,
    val compiled: Boolean,
    val tests: List<TestCaseReport>,
    val style: StyleOutcome,
    val output: String,
    val durationMillis: Long,
)
