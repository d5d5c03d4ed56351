/*
 * Models a daily-goal summary decoded with kotlinx.serialization, where every field has a default
 * so absent keys still decode; streakDays derives a positive day count from the loosely typed
 * streak element.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class DailyDto(
    val date: String? = null,
    val enabled: Boolean = false,
    val goal: Int = 0,
    val done: Int = 0,
    // `streak` may arrive as a JSON object (e.g. `{"current": 0}`) or as a
    // bare number/scalar string. Keep it raw and normalize in `streakDays`.
    val streak: JsonElement? = null,
    val items: List<DailyItemDto> = emptyList(),
    val reason: DailyReason = DailyReason.UNKNOWN,
) {
    /**
     * Streak length in days, normalizing the possible shapes:
     * - bare number / scalar string → `toIntOrNull()`
     * - object → `current` ?: `days` ?: `count` ?: null
     * Anything else, or a non-positive resolved value, → null.
     */
    val streakDays: Int?
        get() {
            val raw = streak ?: return null
            val number: Int? = when (raw) {
                // `.content` on a string primitive drops the quotes and yields
                // the inner text ("12" → 12), exactly like the number case.
                is JsonPrimitive -> raw.content.toIntOrNull()
                is JsonObject -> {
                    // Fallback happens only when a key is absent, so {"current": "x", "days": 5}
                    // yields null rather than 5; a JSON array or nested object here also yields
                    // null.
                    val inner = raw["current"] ?: raw["days"] ?: raw["count"]
                    (inner as? JsonPrimitive)?.content?.toIntOrNull()
                }
                else -> null
            }
            // A zero or negative streak collapses to null, so {"current": 0} reads as no streak,
            // the same as a missing field.
            return number?.takeIf { it > 0 }
        }
}
