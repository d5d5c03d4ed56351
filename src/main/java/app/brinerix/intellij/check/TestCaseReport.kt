package app.brinerix.intellij.check

/** One test case from a test report. */
data class TestCaseReport(
    val className: String,
    val name: String,
    val passed: Boolean,
    val skipped: Boolean,
    val message: String?,
    val timeMillis: Double,
)
