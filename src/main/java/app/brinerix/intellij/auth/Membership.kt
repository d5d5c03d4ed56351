/*
 * One school (tenant) the account belongs to: its id, the subdomain sent as the tenant header,
 * and the name shown in the school picker.
 */
package app.brinerix.intellij.auth

import kotlinx.serialization.Serializable

@Serializable
data class Membership(val tenantId: String, val subdomain: String = "", val name: String = "")
