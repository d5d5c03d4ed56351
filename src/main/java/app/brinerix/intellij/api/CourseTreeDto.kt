/*
 * Serializable course contents as lessons, tasks and exams; missing exams decode as empty.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class CourseTreeDto(
    val lessons: List<LessonDto>,
    val tasks: List<TaskDto>,
    val exams: List<ExamDto> = emptyList(),
)
