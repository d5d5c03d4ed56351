/*
 * Stand-in for the IntelliJ Platform: the plugins as the IDE loads them. PluginXml reads
 * META-INF/plugin.xml from the class path once; PluginManagerCore knows this plugin and the installed
 * ones, each <config>/plugins/<folder>/META-INF/plugin.xml; PluginEnabler keeps the ids it disables
 * in <config>/disabled_plugins.txt, one a line, so that they stay off at the next start.
 */
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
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

    /** An installed plugin from its plugin.xml. */
    internal fun descriptor(file: File): IdeaPluginDescriptor {
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
        return IdeaPluginDescriptor(PluginId.getId(text("id", xml)), text("name", xml), text("version", xml))
    }

    private fun text(tag: String, parent: Element = root) = children(parent, tag).firstOrNull()?.textContent?.trim().orEmpty()

    private fun children(parent: Element, tag: String? = null): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
    }
}

class IdeaPluginDescriptor internal constructor(val pluginId: PluginId, val name: String, val version: String) {
    val isEnabled: Boolean get() = !PluginManagerCore.isDisabled(pluginId)
}

object PluginManagerCore {
    /** Read at the first call, as the IDE reads its plugins at start. */
    private val plugins by lazy {
        val installed = File(PathManager.getConfigPath(), "plugins").listFiles().orEmpty()
            .map { File(it, "META-INF/plugin.xml") }.filter { it.isFile }.map(PluginXml::descriptor)
        (installed + IdeaPluginDescriptor(PluginId.getId(PluginXml.id), PluginXml.name, PluginXml.version)).associateBy { it.pluginId }
    }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = plugins[id]

    @JvmStatic
    fun isDisabled(id: PluginId): Boolean = id in PluginEnabler.HEADLESS.disabled
}

class PluginEnabler private constructor() {
    private val file: Path get() = Path.of(PathManager.getConfigPath(), "disabled_plugins.txt")
    internal val disabled: Set<PluginId>
        get() = if (Files.exists(file)) Files.readAllLines(file).map(PluginId::getId).toSet() else emptySet()

    fun disableById(pluginIds: Set<PluginId>): Boolean {
        Files.createDirectories(file.parent)
        Files.write(file, (disabled + pluginIds).map { it.idString })
        return true
    }

    companion object {
        @JvmField
        val HEADLESS = PluginEnabler()
    }
}
