/*
 * Serializable record of one test's name, hidden flag, pass state and optional message.
 */
package app.brinerix.intellij.check

import kotlinx.serialization.Serializable

@Serializable
data class TestOutcome(
    val name: String,
    val hidden: Boolean,
    val passed: Boolean,
    val message: String? = null,
)
