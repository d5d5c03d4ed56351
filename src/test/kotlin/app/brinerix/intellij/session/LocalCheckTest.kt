/*
 * The local check of a dev-course task (job 10): CourseSession.checkLocal runs the visible tests
 * and the style tools through the course's real Maven build on the editor's unsaved code, shows the
 * result, keeps the style findings for the editor and opens a finding's line. Needs JDK 25.
 */
package app.brinerix.intellij.session

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalCheckTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a local check runs the visible tests and style through Maven`() {
        val dev = DevCourse.start(dir)
        // The JDK 25 that the IDE's JDK lookup found, registered on project open.
        DevCourse.await("JDK") { ProjectRootManager.getInstance(dev.project).projectSdk != null }
        val session = dev.session
        dev.open("max-element")
        val solution = dev.root.resolve("lesson-01/max-element/src/main/java/maxelement/Solution.java")
        // Typed, not saved: a single element gives 0, and the loop bodies lack braces.
        val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(solution)!!)!!
        document.setText(WRONG)

        session.checkLocal()
        DevCourse.await("local check", 300) { !session.busy && session.view?.local != null }

        val local = session.view!!.local!!
        assertEquals(1 to 2, local.passed to local.total)
        assertEquals("A single element is the largest.", local.failed.single().description)
        assertTrue(local.style.parsed)
        val finding = local.style.findings.first()
        assertEquals(Triple("src/main/java/maxelement/Solution.java", 6, "NeedBracesCheck"), Triple(finding.file, finding.line, finding.rule))
        assertEquals(local.style.findings.filter { it.file == finding.file }, StyleFindingsStore.get(dev.project).forFile(solution.toString()))
        assertEquals(TaskTab.RESULT, session.view!!.tab)
        // The failing run is reported, and the dev backend then lets the student reveal a hint.
        DevCourse.await("hints unlocked") { session.view?.hints?.canReveal == true }

        session.openFinding(finding)
        val editor = FileEditorManager.getInstance(dev.project).editors.single()
        DevCourse.await("caret on the finding") { editor.area.caretPosition == editor.area.getLineStartOffset(5) }
    }

    private companion object {
        val WRONG = """
            package maxelement;

            public class Solution {
                public static int max(int[] numbers) {
                    int best = 0;
                    for (int i = 1; i < numbers.length; i++)
                        if (numbers[i] > best) best = numbers[i];
                    return best;
                }
            }
        """.trimIndent() + "\n"
    }
}
