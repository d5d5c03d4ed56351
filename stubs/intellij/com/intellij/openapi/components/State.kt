/*
 * Stand-in for the IntelliJ Platform: persisted state. A SimplePersistentStateComponent marked with
 * @State loads its BaseState from <config>/options/<file> and saves it after every property change,
 * as <application><component name=".."><option name=".." value=".."/></component></application>.
 */
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

abstract class BaseState {
    internal val values = HashMap<String, String?>()
    internal var onChange: () -> Unit = {}

    /** Setting "" stores null. */
    protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue) { it }

    /**
     * Only string and Boolean properties exist in this stub; the platform's BaseState also offers
     * int, long, enum, list and map properties.
     */
    protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = StoredProperty(defaultValue) { it.toBoolean() }

    private class StoredProperty<T>(private val defaultValue: T, private val parse: (String) -> T) : ReadWriteProperty<BaseState, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: BaseState, property: KProperty<*>): T = synchronized(thisRef.values) {
            if (property.name in thisRef.values) thisRef.values[property.name]?.let(parse) as T else defaultValue
        }

        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
            synchronized(thisRef.values) { thisRef.values[property.name] = value?.toString()?.ifEmpty { null } }
            thisRef.onChange()
        }
    }
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) {
    val state: T = initialState

    init {
        javaClass.getAnnotation(State::class.java)?.let { annotation ->
            StateStorage.load(annotation, initialState)
            // This stub writes the file after every property change, while the platform saves
            // component state in its periodic and on-exit save cycles.
            initialState.onChange = { StateStorage.save(annotation, initialState) }
        }
    }
}

internal object StateStorage {
    private fun file(state: State): Path = Path.of(PathManager.getConfigPath(), "options", state.storages.first().value)

    @Synchronized
    fun load(state: State, target: BaseState) {
        val options = read(file(state))[state.name] ?: return
        synchronized(target.values) { target.values.putAll(options) }
    }

    @Synchronized
    fun save(state: State, source: BaseState) {
        val file = file(state)
        val components = read(file)
        components[state.name] = synchronized(source.values) { source.values.mapNotNull { (k, v) -> v?.let { k to it } }.toMap() }
        Files.createDirectories(file.parent)
        Files.writeString(file, buildString {
            append("<application>\n")
            for ((name, options) in components) {
                append("  <component name=\"${escape(name)}\">\n")
                for ((key, value) in options) append("    <option name=\"${escape(key)}\" value=\"${escape(value)}\" />\n")
                append("  </component>\n")
            }
            append("</application>\n")
        })
    }

    private fun read(file: Path): MutableMap<String, Map<String, String>> {
        val components = LinkedHashMap<String, Map<String, String>>()
        if (!Files.exists(file)) return components
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement
        for (component in elements(root, "component")) {
            components[component.getAttribute("name")] =
                elements(component, "option").associate { it.getAttribute("name") to it.getAttribute("value") }
        }
        return components
    }

    private fun elements(parent: Element, tag: String): List<Element> {
        val nodes = parent.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("\n", "&#10;")
}
