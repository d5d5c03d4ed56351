/*
 * Serializable user id and display name; decoding needs both fields.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class UserNameDto(
    val id: String,
    val displayName: String,
)
