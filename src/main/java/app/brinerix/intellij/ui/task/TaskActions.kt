/*
 * Dispatches webview action strings to the project's CourseSession, matching exact names first and
 * then prefixed forms whose suffix carries an id, a tab name, or a line and message. Actions that
 * restore code or start or finish an exam first show a yes/no dialog and act only on YES.
 * Finishing goes to the app-wide TimedSessions rather than the project session. Strings that match
 * no branch fall through the when and do nothing.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.check.StyleFinding
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.TaskTab
import app.brinerix.intellij.timed.TimedSessions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * Turns a webview click (an action string) into a session action.
 */
object TaskActions {
    fun handle(project: Project, action: String) {
        val session = CourseSession.get(project)
        when {
            action == "check" -> session.checkLocal()
            action == "submit" -> session.submit()
            action == "exam-finish" -> confirmFinishExam(project)
            // With no exam selected this does nothing, and confirmStartExam then re-checks whether
            // the exam may be started before asking.
            action == "exam-start" -> session.selectedExam?.let { confirmStartExam(project, it) }
            // An unknown tab name makes valueOf throw, and runCatching turns that into null, so
            // the click is ignored rather than crashing.
            action.startsWith("tab:") ->
                runCatching { TaskTab.valueOf(action.removePrefix("tab:")) }.getOrNull()
                    ?.let { session.selectTab(it) }
            action.startsWith("task:") -> session.selectTaskById(action.removePrefix("task:"))
            action.startsWith("finding:") -> {
                // "finding:<line>:<path>"
                val payload = action.removePrefix("finding:")
                val parts = payload.split(':', limit = 2) // line first → path may contain ':'
                val line = parts.getOrNull(0)?.toIntOrNull() ?: 1
                val file = parts.getOrElse(1) { "" }
                // The action string carries only the file and the line, so the remaining
                // StyleFinding fields are left empty.
                session.openFinding(StyleFinding(file, line, "", "", ""))
            }
            action.startsWith("attempt:") -> {
                val id = action.removePrefix("attempt:")
                // Clicking the attempt that is already shown toggles it back off.
                if (session.view?.attemptCode?.submissionId == id) session.closeAttempt()
                else session.showAttempt(id)
            }
            action == "attempt-restore" -> confirmRestoreAttempt(project)
            action == "hint-reveal" -> session.revealHint()
        }
    }

    /**
     * Asks before restoring the code of the attempt that is currently shown.
     */
    private fun confirmRestoreAttempt(project: Project) {
        val session = CourseSession.get(project)
        // Nothing happens unless some attempt's code is currently on display.
        val code = session.view?.attemptCode ?: return
        // Name the attempt so the prompt says which one is about to be restored.
        val attempt = session.view?.attempts?.firstOrNull { it.submissionId == code.submissionId }
            ?.attempt ?: return
        val ok = Messages.showYesNoDialog(
            project,
            BrinerixBundle.message("attempts.restore.confirm", attempt),
            BrinerixBundle.message("attempts.restore"),
            BrinerixBundle.message("attempts.restore"),
            Messages.getCancelButton(),
            null,
        ) == Messages.YES
        // restoreAttempt takes no id and acts on the attempt the session is showing, which is the
        // one named in the prompt.
        if (ok) session.restoreAttempt()
    }

    /** Uses [ExamDto.startable] when present, otherwise falls back to [ExamDto.canStart]. */
    fun canStartExam(exam: ExamDto): Boolean = exam.startable ?: exam.canStart

    /**
     * Asks before starting an exam.
     *
     * Permission is re-checked here, so "start" only ever runs against an exam that is
     * startable.
     */
    fun confirmStartExam(project: Project, exam: ExamDto) {
        if (!canStartExam(exam)) return
        val ok = Messages.showYesNoDialog(
            project,
            BrinerixBundle.message("exam.start.confirm", exam.title, exam.timeLimitMinutes),
            BrinerixBundle.message("exam.start"),
            BrinerixBundle.message("exam.start"),
            Messages.getCancelButton(),
            null,
        ) == Messages.YES
        if (ok) CourseSession.get(project).startExam(exam)
    }

    /**
     * Asks before finishing the running exam.
     */
    fun confirmFinishExam(project: Project) {
        val ok = Messages.showYesNoDialog(
            project,
            BrinerixBundle.message("exam.finish.confirm"),
            BrinerixBundle.message("exam.finish"),
            BrinerixBundle.message("exam.finish"),
            Messages.getCancelButton(),
            null,
        ) == Messages.YES
        // The finish goes to the app-wide timed session, not to this project's CourseSession.
        if (ok) TimedSessions.get().finishExam()
    }
}
