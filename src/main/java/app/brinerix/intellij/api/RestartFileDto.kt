/*
 * Serializable path-and-content string pair, one entry in RestartDto's files list.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class RestartFileDto(
    val path: String,
    val content: String,
)
