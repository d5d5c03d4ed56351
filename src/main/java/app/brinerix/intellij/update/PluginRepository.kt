/*
 * Adds the plugin's update repository URL to the IDE's stored custom plugin hosts, at most once
 * per settings state.
 */
package app.brinerix.intellij.update

import app.brinerix.intellij.settings.BrinerixSettings
import com.intellij.openapi.updateSettings.impl.UpdateSettings

object PluginRepository {

    const val URL: String = "https://downloads.brinerix.app/v2/intellij/updatePlugins.xml"

    fun addIfAbsent(hosts: MutableList<String>, url: String = URL): Boolean {
        val key = normalize(url)
        if (hosts.any { normalize(it) == key }) return false
        hosts += url
        return true
    }

    private fun normalize(url: String): String = url.trim().trimEnd('/').lowercase()

    fun ensureRegistered() {
        val state = BrinerixSettings.get().state
        // The flag is set even when the host was already present, so a host the user removes later
        // is not added back.
        if (state.updateRepositoryAdded) return
        val settings = UpdateSettings.getInstance()
        addIfAbsent(settings.storedPluginHosts)
        state.updateRepositoryAdded = true
    }
}
