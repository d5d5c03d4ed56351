/*
 * Serializable record of one test result; absent message or description fields decode as null.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class ResultTestDto(
    val name: String,
    val hidden: Boolean,
    val passed: Boolean,
    val message: String? = null,
    val description: String? = null,
)
