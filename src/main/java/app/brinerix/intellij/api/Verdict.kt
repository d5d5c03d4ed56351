/*
 * Serializable enum of four verdict values, encoded by their constant names.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
enum class Verdict { PASSED, NEEDS_FIX, IN_REVIEW, FAILED }
