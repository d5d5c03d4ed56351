/*
 * Turns per-method test reports, an optional perf outcome and a style outcome into a CheckResult,
 * without touching PSI or a project. mapTests runs collect twice, so all visible-class rows come
 * before hidden-class rows. Both the test rows and perfMillis use matchesClass to decide which
 * reports belong to a manifest class. perfRatio scales each wall time by its own calibration run,
 * and description and displayName look up the text for a test name.
 */
package app.brinerix.intellij.check

/**
 * Pure assembly of a [CheckResult] — no PSI, no project, unit-testable.
 * Maps per-method execution outcomes / calibrated timings / style findings
 * onto the result shapes.
 */
object ResultBuilder {

    /** Detail string for a class that produced no report this run
     *  (crashed or was filtered out). */
    const val NOT_RUN_MESSAGE = "not run"

    /** Assemble the full result. [visibleClasses]/[hiddenClasses] come from the manifest. */
    fun build(
        checkId: String,
        taskVersion: String,
        snapshotAt: String,
        visibleClasses: List<String>,
        hiddenClasses: List<String>,
        cases: List<TestCaseReport>,
        perf: PerfOutcome?,
        style: StyleOutcome,
    ): CheckResult = CheckResult(
        checkId = checkId,
        taskVersion = taskVersion,
        snapshotAt = snapshotAt,
        tests = mapTests(visibleClasses, hiddenClasses, cases),
        perf = perf,
        style = style,
    )

    /** Per-test-method 0/1 split plus whole-class crash rows. Skipped methods
     *  are omitted entirely. A class listed in both visible and hidden is
     *  reported once, as visible. */
    fun mapTests(
        visibleClasses: List<String>,
        hiddenClasses: List<String>,
        cases: List<TestCaseReport>,
    ): List<TestOutcome> {
        val out = ArrayList<TestOutcome>()
        collect(cases, out, visibleClasses, hidden = false)
        // Drops a class only by exact string equality, so a hidden entry is reported once when it
        // exactly matches a visible one.
        val hiddenOnly = hiddenClasses.filterNot { it in visibleClasses }
        collect(cases, out, hiddenOnly, hidden = true)
        return out
    }

    /** Wall-time ratio `(student/sc) / (reference/rc)`, rounded to two decimals.
     *  Requires both calibration timings and the reference timing positive. */
    fun perfRatio(
        studentMillis: Double,
        studentCalibrationMillis: Double,
        referenceMillis: Double,
        calibrationMillis: Double,
    ): Double {
        // Every divisor must be positive, which rules out division by zero, while studentMillis
        // itself is not checked.
        require(studentCalibrationMillis > 0 &&
                referenceMillis > 0 && calibrationMillis > 0) { "timings must be positive" }
        val raw = (studentMillis / studentCalibrationMillis) /
                (referenceMillis / calibrationMillis)
        // Example: student 300 with calibration 100 and reference 200 with calibration 100 gives
        // 3/2 = 1.5. A raw ratio of 1.234 becomes 123.4, then rounds to 123 and comes out as 1.23.
        return Math.round(raw * 100.0) / 100.0
    }

    /** Sum of the perf class's non-skipped case wall-times, or null if there
     *  are none or any didn't pass (→ no comparison). */
    fun perfMillis(perfClass: String, cases: List<TestCaseReport>): Double? {
        val matching = cases.filter { matchesClass(it.className, perfClass) && !it.skipped }
        // One failing case voids the whole sum, even when the other cases passed.
        if (matching.isEmpty() || !matching.all { it.passed }) return null
        return matching.sumOf { it.timeMillis }
    }

    /** Look up a test-method's description. Try the raw name first, then the
     *  display name. */
    fun description(descriptions: Map<String, String>, testName: String): String? =
        descriptions[testName] ?: descriptions[displayName(testName)]

    /** Best-effort display-name from a `"Class#method(p, q)"` spec: the
     *  parameterless name before any arg list or `[n]` index. */
    fun displayName(testName: String): String =
        if ('#' in testName) {
            // For example, "Foo#bar(int, String)" yields "bar". Cutting at '(' before '[' also
            // reduces "m[1](x)" to "m".
            testName.substringAfter('#').substringBefore('(').substringBefore('[').trim()
        } else {
            // No method separator: drop args/index, then any package qualifier.
            testName.substringBefore('(').substringBefore('[').substringAfterLast('.').trim()
        }

    /** Match on whole qualified name, falling back to simple name when the
     *  manifest entry has no package. */
    private fun matchesClass(reported: String, manifest: String): Boolean =
        reported == manifest ||
            (!manifest.contains('.') && reported.substringAfterLast('.') == manifest)

    private fun collect(cases: List<TestCaseReport>, out: MutableList<TestOutcome>,
                        classes: List<String>, hidden: Boolean) {
        for (cls in classes) {
            // Skipped cases are removed here, so a class whose every case was skipped gets the
            // not-run row.
            val methods = cases.filter { matchesClass(it.className, cls) && !it.skipped }
            if (methods.isEmpty()) {
                // Class produced no report (crashed / filtered) → whole-class 0.
                out.add(TestOutcome(cls, hidden, false, NOT_RUN_MESSAGE))
            } else methods.forEach {
                // The row name uses the manifest class name, not the reported className. A
                // simple-name match therefore keeps the manifest's form.
                out.add(TestOutcome(
                    name = "$cls#${it.name}",
                    hidden = hidden,
                    passed = it.passed,
                    message = if (it.passed) null else it.message,
                ))
            }
        }
    }
}
