/*
 * Shared JSON configuration that accepts unknown keys and invalid values when reading, and writes
 * compact output that includes defaults.
 */
package app.brinerix.intellij.util

import kotlinx.serialization.json.Json

val brinerixJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
    prettyPrint = false
}
