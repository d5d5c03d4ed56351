/*
 * Decodes a JWT's middle segment into JSON claims, without checking the signature.
 */
package app.brinerix.intellij.auth

import app.brinerix.intellij.util.brinerixJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.Base64

/** Minimal JWT payload decoding (no signature verification). */
object Jwt {
    fun claims(token: String): JsonObject {
        // Tokens lacking a second dot-separated segment give empty claims rather than throwing.
        val payload = token.split('.').getOrNull(1) ?: return JsonObject(emptyMap())
        val bytes = Base64.getUrlDecoder().decode(payload)
        return brinerixJson.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
    }
}
