package app.brinerix.intellij.session

import app.brinerix.intellij.api.Verdict

/** UI-facing result of a submission. Pure, immutable data. */
data class ResultView(
    val verdict: Verdict,
    val score: Int,
    val attempt: Int,
    val submittedAt: String?,
    val testsPassed: Int,
    val testsTotal: Int,
    val perfRatio: Double?,
    /** Whether performance was acceptable; null when not reported. */
    val perfOk: Boolean? = null,
    val style: StyleView,
    val failed: List<TestView>,
    val passedNames: List<String>,
    val teacherComment: String?,
)
