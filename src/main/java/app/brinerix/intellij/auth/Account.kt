package app.brinerix.intellij.auth

import kotlinx.serialization.Serializable

/** An account: user id and name, plus optional email and memberships. */
@Serializable
data class Account(
    val userId: String,
    val name: String,
    val email: String = "",
    val memberships: List<Membership> = emptyList(),
)
