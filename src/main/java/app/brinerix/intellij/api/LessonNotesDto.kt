/*
 * Carries a lesson's notes through kotlinx serialization; notes may be absent.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonNotesDto(val notes: String? = null)
