/*
 * Sorts tasks ascending by their order value, using compareValues.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.api.TaskDto

internal class TaskOrderComparator : Comparator<TaskDto> {
    override fun compare(a: TaskDto, b: TaskDto): Int = compareValues(a.order, b.order)
}
