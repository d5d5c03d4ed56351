/* Stand-in for the IntelliJ Platform: plugin ids and extension points, whose extensions come from plugin.xml (created once each). */
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml

data class PluginId(val idString: String) {
    companion object {
        @JvmStatic fun getId(idString: String) = PluginId(idString)
    }
}

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T>
        get() = synchronized(created) {
            created.getOrPut(name) { PluginXml.extensions(name).map { PluginXml.newInstance(it.getAttribute("implementation")) } }
        } as List<T>

    companion object {
        private val created = HashMap<String, List<Any>>()

        @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}
