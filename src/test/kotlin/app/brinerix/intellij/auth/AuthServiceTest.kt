/*
 * AuthService's browser sign-in end to end against a local stand-in of the sign-in service
 * (authorize, token and userinfo endpoints), a refused refresh, and the tenant choice rules.
 */
package app.brinerix.intellij.auth

import app.brinerix.intellij.settings.BrinerixSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class AuthServiceTest {

    /**
     * Getters, so the service and settings are looked up again on every access instead of being
     * held by the test instance.
     */
    private val auth get() = AuthService.get()
    private val settings get() = BrinerixSettings.get()

    @Test
    fun `signs in through the browser with PKCE`() {
        signIn(TWO_SCHOOLS)
        assertEquals(
            Account("u1", "Ann", "ann@example.org", listOf(Membership("t1", "north", "North"), Membership("t2", "south", "South"))),
            auth.account,
        )
    }

    @Test
    fun `a refused refresh signs out`() {
        // The token endpoint reports expires_in 0, so the token is already due when accessToken()
        // is asked for it; with refresh refused, that call throws and the account is signed out.
        signIn(ONE_SCHOOL, lifetime = 0)
        refuseRefresh = true
        assertThrows(NotSignedInException::class.java) { auth.accessToken() }
        assertFalse(auth.isSignedIn)
    }

    @Test
    fun `tenant choice keeps a valid selection and drops a stale one`() {
        signIn(TWO_SCHOOLS)
        // With two memberships and no stored selection, no tenant is picked and a choice is
        // required.
        assertNull(auth.tenantId)
        assertTrue(auth.needsSchoolChoice)
        auth.selectTenant("t2")
        assertEquals("t2", auth.tenantId)
        // The header value is the membership's second field ("south"), not its tenant id ("t2").
        assertEquals("south", auth.tenantHeader)
        // A stored selection that names no membership is ignored, so tenantId reads null again.
        settings.state.selectedTenant = "gone"
        assertNull(auth.tenantId)
        // A single membership is chosen whatever the (stale) selection says.
        signIn(ONE_SCHOOL)
        assertEquals("t1", auth.tenantId)
    }

    @Test
    fun `a failed school refresh keeps the schools`() {
        signIn(TWO_SCHOOLS)
        // GET /me reaches the sign-in service, which answers it with a page that is not JSON.
        settings.state.apiBaseUrl = "http://127.0.0.1:${server.address.port}/api/v1"
        auth.refreshMemberships()
        assertEquals(listOf("t1", "t2"), auth.account?.memberships?.map { it.tenantId })
    }

    private fun signIn(schools: String, lifetime: Int = 300) {
        memberships = schools
        expiresIn = lifetime
        refuseRefresh = false
        settings.state.selectedTenant = null
        auth.signIn()
    }

    companion object {
        private const val TWO_SCHOOLS = """[{"tid":"t1","sub":"north","name":"North"},{"tid":"t2","sub":"south","name":"South"}]"""
        private const val ONE_SCHOOL = """[{"tid":"t1","sub":"north","name":"North"}]"""

        /**
         * These are volatile because the handler reads them on server threads while the test
         * thread writes them.
         */
        @Volatile private var memberships = ONE_SCHOOL
        @Volatile private var expiresIn = 300
        @Volatile private var refuseRefresh = false
        /**
         * This holds the code_challenge of the last authorize request, so the later token
         * request's verifier can be checked against it.
         */
        @Volatile private var challenge: String? = null

        /** The sign-in service: authorize approves at once, token checks the PKCE verifier. */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/realms/brinerix/protocol/openid-connect/") { ex ->
                val raw = ex.requestURI.rawQuery ?: String(ex.requestBody.readAllBytes())
                // Pairs without '=' are dropped, and values are URL-decoded, so redirect_uri and
                // the verifier arrive as they were sent.
                val p = raw.split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
                val tokens = """{"access_token":"a1","refresh_token":"r1","expires_in":$expiresIn}"""
                val (status, body) = when (ex.requestURI.path.substringAfterLast('/')) {
                    "auth" -> {
                        challenge = p["code_challenge"]
                        // The user approves at once: the redirect goes back to the plugin's
                        // redirect_uri with code c1 and the same state.
                        ex.responseHeaders.add("Location", "${p["redirect_uri"]}?code=c1&state=${p["state"]}")
                        302 to ""
                    }
                    "token" -> when {
                        // Refresh grants skip the code and verifier checks; when refuseRefresh is
                        // set they get 400.
                        p["grant_type"] == "refresh_token" -> if (refuseRefresh) 400 to "{}" else 200 to tokens
                        // The code grant passes only for code c1 and a verifier whose S256 value
                        // (SHA-256, base64url without padding) equals the stored challenge.
                        p["code"] == "c1" && s256(p["code_verifier"].orEmpty()) == challenge -> 200 to tokens
                        else -> 400 to "{}"
                    }
                    "userinfo" -> 200 to """{"sub":"u1","name":"Ann","email":"ann@example.org","tenant_memberships":$memberships}"""
                    else -> 204 to ""
                }
                val bytes = body.toByteArray()
                // A length of -1 tells HttpServer that no body follows; any other length is sent
                // as the exact body size.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

        private fun s256(verifier: String) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        @BeforeAll
        @JvmStatic
        fun pointAtServer() {
            // The stand-in keeps PasswordSafe and settings in the config folder: a fresh one per run.
            System.setProperty("idea.config.path", Files.createTempDirectory("auth-test").toString())
            BrinerixSettings.get().state.keycloakUrl = "http://127.0.0.1:${server.address.port}"
        }
    }
}
