/*
 * Serializable lesson entry whose unlockAt is optional and decodes to null when absent.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonDto(val lessonId: String, val order: Int, val title: String, val unlocked: Boolean, val unlockAt: String? = null)
