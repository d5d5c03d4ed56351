package app.brinerix.intellij.auth

import kotlinx.serialization.Serializable

/** Persisted session state. */
@Serializable
internal data class StoredSession(
    val account: Account,
    val accessToken: String,
    val refreshToken: String?,
    val accessExpiresAt: Long,
)
