/* Stand-in for the IntelliJ Platform: PasswordSafe, keeping credentials in a properties file in the config folder. */
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PasswordSafe private constructor() {
    /**
     * This stub writes credentials as plain properties under the config folder, while the platform
     * keeps them in the system keychain or an encrypted KeePass file.
     */
    private val file: Path get() = Path.of(PathManager.getConfigPath(), "credentials.properties")

    @Synchronized
    fun get(attributes: CredentialAttributes): Credentials? {
        val stored = load()
        val password = stored.getProperty("${attributes.serviceName}.password") ?: return null
        return Credentials(stored.getProperty("${attributes.serviceName}.user"), password)
    }

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

    @Synchronized
    fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        val stored = load()
        val key = attributes.serviceName
        stored.remove("$key.user")
        stored.remove("$key.password")
        credentials?.userName?.let { stored.setProperty("$key.user", it) }
        credentials?.password?.let { stored.setProperty("$key.password", it) }
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { stored.store(it, null) }
    }

    private fun load() = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

    companion object {
        val instance = PasswordSafe()
    }
}
