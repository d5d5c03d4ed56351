/*
 * Signs the user in through a browser authorization-code flow with a loopback redirect. The
 * resulting session is kept in memory and in PasswordSafe, and access tokens are refreshed on
 * demand. Every read goes through load(), which on first use reads the credential store without
 * blocking the dispatch thread. Every write goes through store(), which persists the session and
 * publishes an auth event only when the account differs. Token responses pass through session(),
 * which builds the account from user info and picks memberships from the token, the previous
 * session or GET /me, in that order. The tenant choice lives in settings and is checked against
 * the current memberships on every read.
 */
package app.brinerix.intellij.auth

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.intellij.util.brinerixJson

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Signs the user in through a browser PKCE flow and keeps the resulting session in the
 * OS credential store through PasswordSafe.
 */
@Service(Service.Level.APP)
class AuthService {

    private val log = logger<AuthService>()
    /**
     * One client serves every request; the 10-second limit covers connecting only, and each
     * request sets its own overall timeout.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * A single credential-store slot holds the whole serialized session; the user id goes in as
     * the user name, but only the password part is read back.
     */
    private val credentials = CredentialAttributes(generateServiceName("Brinerix", "session"))

    /**
     * Null means either not yet read or signed out; `loaded` tells the two apart, so nothing
     * should trust `session` while `loaded` is false.
     */
    @Volatile private var session: StoredSession? = null
    @Volatile private var loaded = false
    /**
     * Non-null only while signIn waits for the browser callback, which gives cancelSignIn
     * something to cancel.
     */
    @Volatile private var pending: LoopbackServer? = null
    /**
     * Makes sure repeated dispatch-thread calls to load schedule only one background credential
     * read.
     */
    private val loading = AtomicBoolean(false)

    private val settings get() = BrinerixSettings.get()
    /**
     * Rebuilt from settings on every use, so a changed server URL or realm applies to the next
     * request.
     */
    private val issuer get() = "${settings.keycloakUrl}/realms/${settings.realm}"

    /**
     * Null both when signed out and, on the dispatch thread, while the stored session is still
     * being read.
     */
    val account: Account? get() = load()?.account

    val isSignedIn: Boolean get() = account != null

    /**
     * The selected tenant while the account still has that membership; otherwise the
     * only membership, or null when the user has to choose.
     */
    val tenantId: String?
        get() {
            // Example: with memberships A and B and B selected, B is returned; with a stale
            // selection C, singleOrNull over two memberships gives null.
            val account = account ?: return null
            val selected = settings.state.selectedTenant
            if (selected != null && account.memberships.any { it.tenantId == selected }) {
                return selected
            }
            return account.memberships.singleOrNull()?.tenantId
        }

    /**
     * The subdomain of the chosen membership, read off the membership itself; falls
     * back to the tenant id when that membership has no subdomain.
     */
    val tenantHeader: String?
        get() {
            val tid = tenantId ?: return null
            val membership = account?.memberships?.firstOrNull { it.tenantId == tid }
            // Example: a membership (t1, "north") yields "north", while (t1, "") or no matching
            // membership yields "t1".
            return membership?.subdomain?.takeIf(String::isNotBlank) ?: tid
        }

    fun selectTenant(tenantId: String) {
        settings.state.selectedTenant = tenantId
        // A course chosen under the previous tenant does not carry over, and listeners learn of
        // the change through publish.
        settings.state.selectedCourseId = null
        publish()
    }

    /**
     * With exactly one membership, tenantId picks it automatically, and with none there is nothing
     * to choose, so only two or more can require a choice.
     */
    val needsSchoolChoice: Boolean get() = isSignedIn && tenantId == null && (account?.memberships?.size ?: 0) > 1

    // ── sign in ──────────────────────────────────────────────────────

    fun signIn() {
        // Dev mode skips the network and stores a fixture account with a token that expires at
        // Long.MAX_VALUE, so accessToken never tries to refresh it.
        if (settings.isDevMode) {
            Thread.sleep(400)
            val dev = brinerixJson.decodeFromString(Account.serializer(), devResource("account.json"))
            store(StoredSession(dev, "dev-access-token", "dev-refresh-token", Long.MAX_VALUE))
            return
        }

        // Each attempt gets a fresh verifier, challenge and state; the loopback server receives
        // the state so it can match the callback.
        val pkce = Pkce.generate()
        val state = Pkce.state()
        // `use` closes the server on every exit, including timeout, cancellation or a failed token
        // exchange.
        LoopbackServer(state, ::callbackPage).use { server ->
            pending = server
            try {
                // The token exchange must send the same redirect URI as the authorize URL, so it
                // is built once and reused.
                val redirect = Pkce.redirectUri(server.port)
                BrowserUtil.browse(Pkce.authorizeUrl(issuer, settings.clientId, redirect, pkce.challenge, state))
                // Blocks the calling thread until the browser hands back a code or awaitCode gives
                // up.
                val code = server.awaitCode(300)
                val tokens = tokenRequest(
                    mapOf(
                        "grant_type" to "authorization_code",
                        "client_id" to settings.clientId,
                        "code" to code,
                        "redirect_uri" to redirect,
                        "code_verifier" to pkce.verifier,
                    ),
                )
                // A fresh sign-in has no older refresh token to keep if the response omits one.
                store(session(tokens, previousRefresh = null))
            } finally {
                pending = null
            }
        }
    }

    /** Lets the UI abandon a sign-in the user backed out of without waiting for the timeout. */
    fun cancelSignIn() {
        // Does nothing when no sign-in is waiting.
        pending?.cancel()
    }

    fun signOut() {
        // Captured before clearing so the pooled task can still revoke it.
        val refresh = session?.refreshToken
        session = null
        // Marks the state as known to be signed out, so load does not re-read a credential entry
        // that the pooled task may not have deleted yet.
        loaded = true
        settings.state.selectedTenant = null
        settings.state.selectedCourseId = null
        // The revoke call and the credential-store delete both block; neither belongs
        // on the thread that asked to sign out.
        val dev = settings.isDevMode
        ApplicationManager.getApplication().executeOnPooledThread {
            PasswordSafe.instance.set(credentials, null)
            if (refresh != null && !dev) {
                // A failed revoke is ignored, because the local sign-out has already happened.
                runCatching {
                    post(
                        "$issuer/protocol/openid-connect/logout",
                        mapOf("client_id" to settings.clientId, "refresh_token" to refresh),
                    )
                }
            }
        }
        // Listeners are told at once, before the pooled delete and revoke finish.
        publish()
    }

    // ── tokens ───────────────────────────────────────────────────────

    /** Always returns a token that is valid for at least 30 more seconds. */
    @Synchronized
    fun accessToken(): String {
        // Synchronized, so concurrent callers with an expiring token queue up and later ones find
        // the refreshed session. Example: with expiry at 1000, now=969 gives 999 < 1000, so the
        // token is kept; now=970 triggers a refresh.
        val current = load() ?: throw NotSignedInException()
        if (Instant.now().epochSecond + 30 < current.accessExpiresAt) return current.accessToken

        // Without a refresh token there is no silent renewal, so the caller must sign in again.
        val refresh = current.refreshToken ?: throw NotSignedInException()
        val tokens = try {
            tokenRequest(
                mapOf(
                    "grant_type" to "refresh_token",
                    "client_id" to settings.clientId,
                    "refresh_token" to refresh,
                ),
            )
        } catch (e: TokenRejectedException) {
            // Only a 4xx from the token endpoint lands here; network errors and other statuses
            // propagate and leave the session in place.
            signOut() // the refresh token is dead; force a clean interactive sign-in
            throw NotSignedInException()
        }
        // Passing the old refresh token keeps it when the response does not issue a new one.
        return store(session(tokens, previousRefresh = refresh)).accessToken
    }

    private fun session(tokens: JsonObject, previousRefresh: String?): StoredSession {
        // The response must contain access_token; the `!!` throws otherwise.
        val access = tokens["access_token"]!!.jsonPrimitive.content
        val refresh = tokens["refresh_token"]?.jsonPrimitive?.contentOrNull ?: previousRefresh
        // Example: a missing or non-numeric expires_in becomes 300, so accessExpiresAt is now+300.
        val expiresIn = tokens["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 300L
        // Every token response, including each refresh, costs one blocking userinfo request.
        val fromToken = accountFrom(userInfo(access))
        // The previous account is consulted only once the stored session has been read.
        val previous = if (loaded) session?.account else null
        // Use the token's memberships when they carry subdomains; otherwise reuse the
        // previous session's memberships for the same user, and only then ask `GET /me`.
        val memberships = when {
            // Example: if any token membership has a non-blank subdomain, the token's list wins
            // even if other entries are blank.
            fromToken.memberships.any { it.subdomain.isNotBlank() } -> fromToken.memberships
            // Reuse applies only to the same user id, so a different user signing in never
            // inherits the last user's schools.
            previous != null && previous.userId == fromToken.userId && previous.memberships.isNotEmpty() -> previous.memberships
            else -> schoolMemberships(access) ?: emptyList()
        }
        return StoredSession(
            account = fromToken.copy(memberships = memberships),
            accessToken = access,
            refreshToken = refresh,
            accessExpiresAt = Instant.now().epochSecond + expiresIn,
        )
    }

    /**
     * Resolves the user's schools as tenantId + subdomain from the API `GET /me` (best-effort);
     * null when they could not be read.
     */
    private fun schoolMemberships(access: String): List<Membership>? {
        fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

        // Any network failure gives null instead of throwing, so sign-in and refresh still
        // complete.
        val response = runCatching {
            val request = HttpRequest.newBuilder(URI.create("${settings.apiBaseUrl}/me"))
                .header("Authorization", "Bearer $access")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build()
            http.send(request, HttpResponse.BodyHandlers.ofString())
        }.getOrElse {
            log.warn("GET /me failed", it)
            return null
        }
        // A body that is not a JSON object, or one without memberships, also gives null.
        val body = runCatching { brinerixJson.parseToJsonElement(response.body()).jsonObject }.getOrNull()
            ?: return null
        // Accepts memberships nested under "user" or at the top level of the response.
        val memberships = body["user"]?.jsonObject?.get("memberships") ?: body["memberships"]
        return memberships?.jsonArray?.mapNotNull { entry ->
            val obj = entry.jsonObject
            // Entries without tenantId are dropped; a missing subdomain or name becomes an empty
            // string.
            val tid = obj.str("tenantId") ?: return@mapNotNull null
            Membership(tid, obj.str("subdomain").orEmpty(), obj.str("tenantName").orEmpty())
        }
    }

    /**
     * Re-reads the user's school list from `GET /me`, so a school created in the web app
     * appears in the picker without signing out. A no-op when signed out.
     */
    fun refreshMemberships() {
        // This check comes first so a signed-out caller returns instead of getting
        // NotSignedInException from accessToken.
        if (load() == null) return
        // May refresh and store a new session, which is why `session` is read only afterwards.
        val access = accessToken()
        val current = session ?: return
        // A failed read keeps the memberships already known.
        val memberships = schoolMemberships(access) ?: return
        store(current.copy(account = current.account.copy(memberships = memberships)))
    }

    private fun userInfo(access: String): JsonObject {
        val request = HttpRequest.newBuilder(URI.create("$issuer/protocol/openid-connect/userinfo"))
            .header("Authorization", "Bearer $access")
            .timeout(Duration.ofSeconds(15))
            .GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any non-200 reply falls back to the claims carried in the access token itself.
        if (response.statusCode() != 200) return Jwt.claims(access)
        return brinerixJson.parseToJsonElement(response.body()).jsonObject
    }

    private fun accountFrom(info: JsonObject): Account {
        fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

        // Here "sub" is the membership's subdomain, not a user id; entries without "tid" are
        // dropped.
        val memberships = info["tenant_memberships"]?.jsonArray?.mapNotNull { entry ->
            val obj = entry.jsonObject
            Membership(
                obj["tid"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                obj["sub"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        } ?: emptyList()
        return Account(
            info.str("sub").orEmpty(),
            info.str("name") ?: info.str("preferred_username").orEmpty(),
            info.str("email").orEmpty(),
            // Fall back to the single `tenant_id` claim when there is no
            // `tenant_memberships` claim.
            memberships.ifEmpty {
                listOfNotNull(info.str("tenant_id")?.let { Membership(it) })
            },
        )
    }

    // ── endpoint plumbing ────────────────────────────────────────────

    private fun tokenRequest(form: Map<String, String>): JsonObject {
        val response = post("$issuer/protocol/openid-connect/token", form)
        // A 4xx means the grant was refused and becomes TokenRejectedException; any other non-200
        // status throws IllegalStateException through error().
        when (response.statusCode()) {
            in 400..499 -> throw TokenRejectedException()
            200 -> return brinerixJson.parseToJsonElement(response.body()).jsonObject
            else -> error("token endpoint: ${response.statusCode()}")
        }
    }

    private fun post(url: String, form: Map<String, String>): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(Duration.ofSeconds(20))
            .POST(HttpRequest.BodyPublishers.ofString(Pkce.form(form)))
            .build()
        // Blocks until the response arrives or the 20-second request timeout expires.
        return http.send(request, HttpResponse.BodyHandlers.ofString())
    }

    // ── persistence ──────────────────────────────────────────────────

    private fun store(s: StoredSession): StoredSession {
        // The first store after startup compares against null, so it always publishes.
        val previous = if (loaded) session else null
        session = s
        loaded = true
        // The credential-store write runs on the calling thread and blocks it.
        PasswordSafe.instance.set(
            credentials,
            Credentials(s.account.userId, brinerixJson.encodeToString(StoredSession.serializer(), s)),
        )
        // A refresh that keeps an equal account updates tokens silently.
        if (accountChanged(previous?.account, s.account)) publish()
        return s
    }

    /**
     * Nullable-returning on purpose: the EDT must never wait on the OS credential store.
     * The first call that might block does the read on a pooled thread and reports back,
     * so callers see "not known yet" instead of a frozen UI.
     */
    private fun load(): StoredSession? {
        // This lock-free fast path relies on both fields being volatile.
        if (loaded) return session
        if (ApplicationManager.getApplication().isDispatchThread) {
            if (loading.compareAndSet(false, true)) {
                ApplicationManager.getApplication().executeOnPooledThread {
                    // Loading off the dispatch thread and then publishing makes listeners read
                    // again and see the result.
                    load()
                    publish()
                }
            }
            return null
        }
        synchronized(this) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (loaded) return session
            session = try {
                PasswordSafe.instance.getPassword(credentials)
                    ?.let { brinerixJson.decodeFromString(StoredSession.serializer(), it) }
            } catch (e: Exception) {
                // An unreadable or undecodable entry is treated as signed out.
                log.warn("Cannot read stored Brinerix session", e)
                null
            }
            // A dev session must not survive into a production install by accident.
            if (session?.accessToken?.startsWith("dev-") == true && !settings.isDevMode) session = null
            // Dev convenience: with -Dbrinerix.dev.autologin=true a dev run starts signed in
            // with the fixture account; left off, a dev run starts signed out.
            if (session == null && settings.isDevMode && java.lang.Boolean.getBoolean("brinerix.dev.autologin")) {
                val dev = brinerixJson.decodeFromString(Account.serializer(), devResource("account.json"))
                session = StoredSession(dev, "dev-access-token", "dev-refresh-token", Long.MAX_VALUE)
                // first() requires the fixture account to have at least one membership.
                settings.state.selectedTenant = dev.memberships.first().tenantId
            }
            // Set even when no session was found, so the credential store is read only once.
            loaded = true
        }
        return session
    }

    /**
     * syncPublisher delivers on the calling thread, which may be a pooled thread when called from
     * load or signIn.
     */
    private fun publish() = ApplicationManager.getApplication().messageBus.syncPublisher(BrinerixEvents.TOPIC).authChanged()

    /** The page the browser sees after handing back. */
    private fun callbackPage(ok: Boolean): String {
        // `ok` selects the success or error text from the bundle.
        val message = BrinerixBundle.message(if (ok) "auth.browser.ok" else "auth.browser.error")
        return "<!doctype html><meta charset=utf-8><title>Brinerix</title>" +
            """<body style="font:16px system-ui;display:grid;place-items:center;height:90vh"><p>$message</p></body>"""
    }

    companion object {
        fun get(): AuthService = service()

        fun devResource(name: String): String =
            AuthService::class.java.getResourceAsStream("/dev/fixtures/$name")!!.use {
                it.readAllBytes().toString(Charsets.UTF_8)
            }

        /** True only when the IDE's account actually changed, so the whole UI is not rebuilt on every token refresh. */
        fun accountChanged(previous: Account?, next: Account?): Boolean = previous != next
    }

    /**
     * Thrown only by tokenRequest for a 4xx reply; being private, it can be caught only in this
     * class, where accessToken turns it into a sign-out.
     */
    private class TokenRejectedException : RuntimeException()
}
