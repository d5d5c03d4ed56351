package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/** A list of code files. */
@Serializable
data class CodeFilesDto(
  val files: List<CodeFileDto> = emptyList(),
)
