/*
 * Builds the pieces of a browser authorization-code flow with PKCE (S256): the verifier and its
 * challenge, a random state, the loopback redirect URI, the authorize URL and form bodies.
 */
package app.brinerix.intellij.auth

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Pkce {

    /** The path on 127.0.0.1 that LoopbackServer answers. */
    const val CALLBACK_PATH = "/callback"

    class Codes(val verifier: String, val challenge: String)

    private val random = SecureRandom()

    /** A 43-character verifier; the challenge is base64url(SHA-256(verifier)) without padding. */
    fun generate(): Codes {
        val verifier = randomString(32)
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Codes(verifier, base64Url(digest))
    }

    fun state(): String = randomString(16)

    fun redirectUri(port: Int): String = "http://127.0.0.1:$port$CALLBACK_PATH"

    fun authorizeUrl(issuer: String, clientId: String, redirectUri: String, challenge: String, state: String): String =
        "$issuer/protocol/openid-connect/auth?" + form(
            mapOf(
                "response_type" to "code",
                "client_id" to clientId,
                "redirect_uri" to redirectUri,
                "scope" to "openid",
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
                "state" to state,
            ),
        )

    /** An application/x-www-form-urlencoded body (also usable as a query string). */
    fun form(values: Map<String, String>): String =
        values.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun randomString(bytes: Int): String = base64Url(ByteArray(bytes).also(random::nextBytes))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
