/*
 * Stand-in for the IntelliJ Platform: the plugin as the IDE loads it. PluginXml reads
 * META-INF/plugin.xml from the class path once; PluginManagerCore answers from it (only this plugin
 * is installed); PluginEnabler keeps what it is told.
 */
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

object PluginXml {
    private val root: Element by lazy {
        PluginXml::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")!!.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
        }
    }

    val id: String get() = text("id")
    val name: String get() = text("name")
    val version: String get() = text("version")

    /** Elements registered under the qualified name `ns.tag`, e.g. "com.intellij.toolWindow". */
    fun extensions(qualifiedName: String): List<Element> =
        children(root, "extensions").flatMap { block ->
            val ns = block.getAttribute("defaultExtensionNs")
            children(block).filter { "$ns.${it.tagName}" == qualifiedName }
        }

    val actions: List<Element>
        get() = children(root, "actions").flatMap { block -> children(block).filter { it.tagName == "action" || it.tagName == "group" } }

    internal val applicationListeners: List<Element>
        get() = children(root, "applicationListeners").flatMap { children(it, "listener") }

    fun newInstance(className: String): Any = Class.forName(className).getDeclaredConstructor().newInstance()

    private fun text(tag: String) = children(root, tag).firstOrNull()?.textContent?.trim().orEmpty()

    private fun children(parent: Element, tag: String? = null): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
    }
}

class IdeaPluginDescriptor internal constructor(val pluginId: PluginId, val name: String, val version: String) {
    val isEnabled: Boolean get() = !PluginManagerCore.isDisabled(pluginId)
}

object PluginManagerCore {
    private val descriptor by lazy { IdeaPluginDescriptor(PluginId.getId(PluginXml.id), PluginXml.name, PluginXml.version) }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = if (id?.idString == PluginXml.id) descriptor else null

    @JvmStatic
    fun isDisabled(id: PluginId): Boolean = id in PluginEnabler.HEADLESS.disabled
}

class PluginEnabler private constructor() {
    internal val disabled: MutableSet<PluginId> = ConcurrentHashMap.newKeySet()

    fun disableById(pluginIds: Set<PluginId>): Boolean {
        disabled += pluginIds
        return true
    }

    companion object {
        @JvmField
        val HEADLESS = PluginEnabler()
    }
}
