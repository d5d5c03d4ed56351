/*
 * Sorts TaskDto ascending by its order field, delegating the comparison to compareValues.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.api.TaskDto

/** Order tasks by their `order`. */
internal class TaskOrderComparator : Comparator<TaskDto> {
    override fun compare(a: TaskDto, b: TaskDto) = compareValues(a.order, b.order)
}
