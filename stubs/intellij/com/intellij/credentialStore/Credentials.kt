/* Stand-in for the IntelliJ Platform: credential attributes and values kept by PasswordSafe. */
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String, val userName: String? = null)

class Credentials(val userName: String?, val password: String?)

fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
