/*
 * Serializable course summary with task progress counts; schoolName and packageVersion default to
 * null when missing.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class CourseDto(
    val courseId: String,
    val title: String,
    val schoolName: String? = null,
    val tasksTotal: Int,
    val tasksPassed: Int,
    val packageVersion: String? = null,
)
