/*
 * Serializable payload wrapping a list of files, each a path with its content.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class RestartDto(
    val files: List<RestartFileDto>,
)
