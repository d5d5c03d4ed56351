/*
 * Reads the report files a Maven verify run leaves under target: the Surefire TEST-*.xml files
 * become one TestCaseReport per test case, and checkstyle-result.xml plus pmd.xml become the
 * StyleOutcome, with file paths made relative to the module.
 */
package app.brinerix.intellij.check

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.listDirectoryEntries
import org.w3c.dom.Element

object ReportParsers {

    /** One report per `<testcase>` of every `TEST-*.xml` in [dir]; empty when [dir] is missing. */
    fun parseJUnitDir(dir: Path): List<TestCaseReport> {
        if (!Files.isDirectory(dir)) return emptyList()
        return dir.listDirectoryEntries("TEST-*.xml").sorted().flatMap { file ->
            elements(parse(file), "testcase").map { case ->
                val problem = child(case, "failure") ?: child(case, "error")
                val skipped = child(case, "skipped") != null
                TestCaseReport(
                    className = case.getAttribute("classname"),
                    name = case.getAttribute("name"),
                    passed = problem == null && !skipped,
                    skipped = skipped,
                    message = problem?.let { it.getAttribute("message").ifEmpty { it.textContent.trim() } },
                    timeMillis = (case.getAttribute("time").toDoubleOrNull() ?: 0.0) * 1000,
                )
            }
        }
    }

    /**
     * Checkstyle and PMD findings together; not parsed when either report is missing or cannot be
     * read, since a missing report says nothing about the code.
     */
    fun parseStyle(target: Path, moduleDir: Path): StyleOutcome = try {
        val checkstyle = elements(parse(target.resolve("checkstyle-result.xml")), "file").flatMap { file ->
            elements(file, "error").map { e ->
                StyleFinding(
                    file = relative(moduleDir, file.getAttribute("name")),
                    line = e.getAttribute("line").toIntOrNull() ?: 0,
                    rule = e.getAttribute("source").substringAfterLast('.'),
                    message = e.getAttribute("message"),
                    severity = if (e.getAttribute("severity") == "error") "error" else "warning",
                )
            }
        }
        // The PMD report declares a default namespace; a parser that is not namespace aware still
        // sees the plain tag names.
        val pmd = elements(parse(target.resolve("pmd.xml")), "file").flatMap { file ->
            elements(file, "violation").map { v ->
                StyleFinding(
                    file = relative(moduleDir, file.getAttribute("name")),
                    line = v.getAttribute("beginline").toIntOrNull() ?: 0,
                    rule = v.getAttribute("rule"),
                    message = v.textContent.trim(),
                    severity = if ((v.getAttribute("priority").toIntOrNull() ?: 5) <= 2) "error" else "warning",
                )
            }
        }
        StyleOutcome(StyleOutcome.TOOL, parsed = true, findings = checkstyle + pmd)
    } catch (e: Exception) {
        StyleOutcome.notParsed()
    }

    private fun parse(file: Path): Element =
        Files.newInputStream(file).use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }

    private fun elements(parent: Element, tag: String): List<Element> {
        val nodes = parent.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun child(parent: Element, tag: String): Element? = elements(parent, tag).firstOrNull()

    /** The report's absolute path relative to the module, with '/' separators. */
    private fun relative(moduleDir: Path, name: String): String =
        moduleDir.toAbsolutePath().normalize().relativize(Path.of(name).normalize()).toString().replace('\\', '/')
}
