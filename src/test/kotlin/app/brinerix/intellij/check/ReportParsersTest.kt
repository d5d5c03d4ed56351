/*
 * ReportParsers on small copies of the reports a real Surefire, Checkstyle and PMD run wrote for a
 * module at /tmp/authcheck-reports.
 */
package app.brinerix.intellij.check

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportParsersTest {

    /**
     * The copies are read from test resources as a folder; turning the URI into a Path works only
     * while resources are plain files on disk.
     */
    private val reports = Path.of(javaClass.getResource("/reports")!!.toURI())

    @Test
    fun `surefire reports give one case per test`() {
        val cases = ReportParsers.parseJUnitDir(reports.resolve("surefire-reports"))
        // Parsed times are rounded to whole milliseconds before comparing, e.g. 26.3 becomes 26.0,
        // so small fractions do not break equality.
        assertEquals(
            listOf(
                TestCaseReport("demo.SumTest", "wrong", false, false, "expected: <4> but was: <3>", 26.0),
                TestCaseReport("demo.SumTest", "crashes", false, false, "Cannot read the array length because \"<local2>\" is null", 5.0),
                TestCaseReport("demo.SumTest", "positives", true, false, null, 2.0),
                TestCaseReport("demo.SumTest", "skipped", false, true, null, 0.0),
            ),
            cases.map { it.copy(timeMillis = Math.round(it.timeMillis).toDouble()) },
        )
    }

    @Test
    fun `checkstyle and pmd findings are relative to the module`(@TempDir empty: Path) {
        // The second argument is the module the reports were written for; each finding's path
        // comes out relative to it, as the file value below shows.
        val style = ReportParsers.parseStyle(reports, Path.of("/tmp/authcheck-reports"))
        val file = "src/main/java/demo/Sum.java"
        assertEquals(
            StyleOutcome(
                StyleOutcome.TOOL, parsed = true,
                findings = listOf(
                    StyleFinding(file, 4, "JavadocVariableCheck", "Missing a Javadoc comment.", "error"),
                    StyleFinding(file, 8, "NeedBracesCheck", "'for' construct must use '{}'s.", "error"),
                    StyleFinding(file, 4, "UnusedPrivateField", "Avoid unused private fields such as 'count'.", "warning"),
                    StyleFinding(file, 11, "EmptyCatchBlock", "Avoid empty catch blocks", "warning"),
                ),
            ),
            style,
        )
        // Without reports nothing can be said about the style.
        assertFalse(ReportParsers.parseStyle(empty, empty).parsed)
    }
}
