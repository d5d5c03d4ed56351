/*
 * Common contract for the JCEF and Swing renderers: the component to embed, a full task render, an
 * exam start panel and clock-only updates.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.session.TaskView

import javax.swing.JComponent

/** The two renderers share this so the tool-window factory does not care which it got. */
interface TaskViewComponent {
    val component: JComponent
    fun render(view: TaskView?, timer: TimerView?)
    fun exam(exam: ExamDto, canStart: Boolean, timer: TimerView?)
    fun timer(timer: TimerView?)
}
