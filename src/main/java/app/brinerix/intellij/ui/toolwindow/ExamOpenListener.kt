/*
 * Opens the panel's selected exam on a double-click; single clicks and an empty selection are
 * ignored.
 */
package app.brinerix.intellij.ui.toolwindow

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class ExamOpenListener(private val panel: BrinerixPanel) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        val exam = panel.selectedExam() ?: return
        panel.examAction(exam)
    }
}
