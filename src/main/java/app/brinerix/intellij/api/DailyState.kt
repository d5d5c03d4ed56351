/*
 * Serializable item state; UNKNOWN is what DailyItemDto falls back to.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
enum class DailyState {
    TODO,
    DONE,
    UNKNOWN
}
