/*
 * The Swing view's rewrite of the task page: every in-page action TaskHtml emits stays a brinerix:
 * link the pane hands to TaskActions.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.api.CodeFileDto
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.api.HintDto
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.check.StyleFinding
import app.brinerix.intellij.session.AttemptCodeView
import app.brinerix.intellij.session.HintsView
import app.brinerix.intellij.session.LocalView
import app.brinerix.intellij.session.NotesView
import app.brinerix.intellij.session.StyleView
import app.brinerix.intellij.session.TaskTab
import app.brinerix.intellij.session.TaskView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class SwingTaskViewTest {
    @Test
    fun keepsABrinerixLinkForEachInPageAction() {
        val task = TaskDto("a1", "sum", "l1", 1, "Sum", 1, 10)
        val view = TaskView(
            task, null, 1, 2, null, "text", downloaded = true,
            local = LocalView(0, 1, 0, emptyList(), StyleView(true, listOf(StyleFinding("src/main/java/Main.java", 3, "rule", "msg", "warning")))),
            attempts = listOf(SubmissionDto("s1", 1, "2025-01-01T10:00:00Z", Verdict.FAILED, 40)),
            attemptCode = AttemptCodeView("s1", false, listOf(CodeFileDto("src/main/java/Main.java", "class Main {}"))),
            hints = HintsView(listOf(HintDto(1, "first")), total = 2, canReveal = true, disabled = false),
            notes = NotesView("l1", false, "notes"), lessonTasks = listOf(task, task.copy(assignmentId = "a2")),
        )
        // One page per TaskTab plus an exam card that can be started, so the exam-start link is
        // covered too.
        val pages = TaskTab.entries.map { TaskHtml.body(view.copy(tab = it)) } +
            TaskHtml.exam(ExamDto("e1", "Exam", "l1", 30, status = ExamStatus.NOT_STARTED, attemptsLeft = 1), canStart = true)
        val links = pages.flatMap { page ->
            val html = SwingTaskView.swingHtml(page, dark = false)
            // The Swing pane runs no scripts, so no button or onclick may survive the rewrite.
            // Each action must end up as a brinerix: href.
            assertFalse("<button" in html || "onclick" in html, html)
            // Captures what follows "brinerix:" up to the closing quote; for example,
            // href="brinerix:tab:INFO" gives "tab:INFO".
            Regex("""href="brinerix:([^"]*)"""").findAll(html).map { it.groupValues[1] }.toList()
        }.toSortedSet()
        // The finding link puts the line before the path ("finding:3:src/main/java/Main.java").
        // Attempt and task links carry their ids.
        assertEquals(
            sortedSetOf(
                "attempt-restore", "attempt:s1", "exam-start", "finding:3:src/main/java/Main.java",
                "hint-reveal", "tab:INFO", "tab:NOTES", "tab:RESULT", "task:a1", "task:a2",
            ),
            links,
        )
    }
}
