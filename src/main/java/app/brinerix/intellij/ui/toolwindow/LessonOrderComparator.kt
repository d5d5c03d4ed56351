/*
 * Sorts lessons ascending by their order value, using compareValues.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.api.LessonDto

internal class LessonOrderComparator : Comparator<LessonDto> {
    override fun compare(a: LessonDto, b: LessonDto): Int = compareValues(a.order, b.order)
}
