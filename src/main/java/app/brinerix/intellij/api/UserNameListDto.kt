/*
 * Wraps user-name entries in a serializable list; missing items decode as empty.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class UserNameListDto(val items: List<UserNameDto> = emptyList())
