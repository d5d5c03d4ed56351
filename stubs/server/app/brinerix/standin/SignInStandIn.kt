/*
 * Stands in for the sign-in service, Keycloak's OpenID Connect endpoints under
 * /realms/{realm}/protocol/openid-connect/: auth approves at once as the dev account and redirects
 * to redirect_uri with a code and the state; token answers the authorization_code grant (checking
 * the PKCE verifier against the challenge) and the refresh_token grant; userinfo gives the
 * account's claims; logout forgets the refresh token. Tokens are signed with a fixed key, so they
 * stay valid across a restart of the stand-in.
 */
package app.brinerix.standin

import app.brinerix.intellij.auth.Account
import app.brinerix.intellij.auth.Pkce
import fi.iki.elonen.NanoHTTPD
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class SignInStandIn(private val account: Account) {

    /** Issued codes → the PKCE challenge and the redirect URI they were issued for; a code is used once. */
    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val forgotten = ConcurrentHashMap.newKeySet<String>()

    fun serve(session: NanoHTTPD.IHTTPSession, body: ByteArray): NanoHTTPD.Response {
        val form = form(String(body))
        return when (session.uri.substringAfter("/protocol/openid-connect/")) {
            "auth" -> authorize(session.parameters.mapValues { it.value.first() })
            "token" -> token(form)
            "userinfo" -> if (isAccessToken(session.headers["authorization"]?.removePrefix("Bearer "))) json(200, userInfo()) else problem(401, "unauthorized")
            "logout" -> noContent().also { form["refresh_token"]?.let(forgotten::add) }
            else -> problem(404, "not_found")
        }
    }

    fun isAccessToken(token: String?): Boolean = valid("access", token)

    private fun authorize(query: Map<String, String>): NanoHTTPD.Response {
        val redirect = query["redirect_uri"] ?: return problem(400, "invalid_request")
        val code = UUID.randomUUID().toString()
        codes[code] = query["code_challenge"].orEmpty() to redirect
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FOUND, null, "").apply {
            addHeader("Location", "$redirect?" + Pkce.form(mapOf("code" to code, "state" to query["state"].orEmpty())))
        }
    }

    private fun token(form: Map<String, String>): NanoHTTPD.Response {
        when (form["grant_type"]) {
            "authorization_code" -> {
                // Errors here come from problem as {"code": …}. Keycloak answers the OAuth form
                // {"error": …} instead.
                val (challenge, redirect) = form["code"]?.let(codes::remove) ?: return problem(400, "invalid_grant")
                if (challenge(form["code_verifier"].orEmpty()) != challenge || form["redirect_uri"] != redirect) return problem(400, "invalid_grant")
            }
            "refresh_token" -> {
                val refresh = form["refresh_token"]
                if (!valid("refresh", refresh) || refresh in forgotten) return problem(400, "invalid_grant")
            }
            else -> return problem(400, "unsupported_grant_type")
        }
        return json(
            200,
            buildJsonObject {
                put("access_token", issue("access"))
                put("refresh_token", issue("refresh"))
                put("expires_in", ACCESS_SECONDS)
                put("token_type", "Bearer")
            }.toString(),
        )
    }

    private fun userInfo(): String = buildJsonObject {
        put("sub", account.userId)
        put("name", account.name)
        put("email", account.email)
        putJsonArray("tenant_memberships") {
            account.memberships.forEach { m ->
                addJsonObject {
                    put("tid", m.tenantId)
                    put("sub", m.subdomain)
                    put("name", m.name)
                }
            }
        }
    }.toString()

    /**
     * Keycloak issues signed JWTs. These tokens are the kind, a UUID and an HMAC of both. valid
     * checks only that HMAC, so neither kind ever expires, despite expires_in.
     */
    private fun issue(kind: String): String = "$kind.${UUID.randomUUID()}".let { "$it.${sign(it)}" }

    private fun valid(kind: String, token: String?): Boolean =
        token != null && token.startsWith("$kind.") && sign(token.substringBeforeLast('.')) == token.substringAfterLast('.')

    private fun sign(text: String): String =
        base64Url(Mac.getInstance("HmacSHA256").apply { init(KEY) }.doFinal(text.toByteArray()))

    private fun challenge(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun form(text: String): Map<String, String> =
        text.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }

    companion object {
        private const val ACCESS_SECONDS = 300
        private val KEY = SecretKeySpec("backend-stand-in".toByteArray(), "HmacSHA256")
    }
}
