/*
 * Turns popup events from a course combo box into a single callback about the chosen course. Swing
 * calls popupMenuWillBecomeVisible first, then popupMenuCanceled if the user cancels, then
 * popupMenuWillBecomeInvisible. The cancelled flag carries the outcome across those calls. The
 * closing handler snapshots the flag and does all selection work inside defer.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.api.CourseDto

import javax.swing.JComboBox
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Превращает «выпадающий список» курсов в регистратор выбора, безопасный к отмене.
 *
 * Выделение считается выбором только если список закрылся *без отмены*. Разбор выбора
 * выносится через `defer`, то есть выполняется уже после закрытия списка.
 *
 * В колбэк попадает выбранный курс, но только когда он отличается от текущего. Само
 * выделение в комбо при этом возвращается к текущему курсу.
 */
class CourseComboChoice(
    private val combo: JComboBox<CourseDto>,
    private val currentCourseId: () -> String?,
    private val defer: (Runnable) -> Unit,
    private val onChosen: (CourseDto) -> Unit,
) : PopupMenuListener {

    /** Список сейчас закрывается отменой (не выбором). Сбрасывается при показе и при закрытии. */
    @Volatile
    private var cancelled = false

    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) { cancelled = false }
    override fun popupMenuCanceled(e: PopupMenuEvent) { cancelled = true }

    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
        // The flag is copied before the reset, so the deferred block still sees this close's
        // outcome even if the popup is shown again before the block runs.
        val wasCancelled = cancelled
        cancelled = false
        defer {
            // If the selection is null or not a CourseDto, the block ends without reverting the
            // combo or reporting anything.
            val chosen = combo.selectedItem as? CourseDto ?: return@defer
            val current = currentCourseId()
            if (chosen.courseId == current) return@defer

            // Комбо возвращается к текущему курсу; переключение, если оно нужно, делает onChosen.
            combo.selectedItem = (0 until combo.itemCount)
                .map { combo.getItemAt(it) }
                .firstOrNull { it.courseId == current }
            // Both cancelled and confirmed closes reach this point. A cancelled close still has
            // its highlight reverted, but it is not reported. If no item carries the current id,
            // firstOrNull yields null and the selection is cleared.
            if (!wasCancelled) onChosen(chosen)
        }
    }

    companion object {
        /** @param defer — куда вынести разбор выбора. @param currentCourseId — сравнивается с
         *  выделением, чтобы повторный выбор текущего курса ничего не запускал. @param onChosen —
         *  действие с выбранным курсом. */
        fun attach(
            combo: JComboBox<CourseDto>,
            currentCourseId: () -> String?,
            defer: (Runnable) -> Unit,
            onChosen: (CourseDto) -> Unit,
        ) {
            // Each call registers a new listener, so attaching twice to the same combo reports
            // every choice twice.
            combo.addPopupMenuListener(CourseComboChoice(combo, currentCourseId, defer, onChosen))
        }
    }
}
