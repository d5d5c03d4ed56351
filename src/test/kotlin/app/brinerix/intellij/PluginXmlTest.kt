/*
 * The registrations of META-INF/plugin.xml name classes of the plugin that implement what they are
 * registered for: each extension, listener and action group class loads and is assignable to the
 * platform type of its extension point, topic or action kind.
 */
package app.brinerix.intellij

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.WelcomeTabFactory
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

class PluginXmlTest {

    /**
     * Lists direct element children in document order, skipping text and comment nodes; with a tag
     * given, only children of that name are kept, so deeper descendants are never reached.
     */
    private fun Element.children(tag: String? = null): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    /**
     * Class.forName throws when the named class cannot be loaded, which fails the test; otherwise
     * the class must be the registered type or a subtype, and it is returned so a caller can also
     * build an instance.
     */
    private fun assertImplements(type: Class<*>, className: String): Class<*> {
        val cls = Class.forName(className)
        assertTrue(type.isAssignableFrom(cls), "$className is registered as ${type.name}")
        return cls
    }

    @Test
    fun `every registration names a plugin class of the registered type`() {
        // The !! fails at once if the descriptor is not on the test classpath; the stream can be
        // closed after parsing because the DOM tree is already built in memory.
        val root = javaClass.getResourceAsStream("/META-INF/plugin.xml")!!.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
        }
        // Extension points by qualified name: the attribute naming the class, and the type it must have.
        val points = mutableMapOf<String, Pair<String, Class<*>>?>(
            "com.intellij.postStartupActivity" to ("implementation" to ProjectActivity::class.java),
            "com.intellij.applicationConfigurable" to ("instance" to Configurable::class.java),
            "com.intellij.toolWindow" to ("factoryClass" to ToolWindowFactory::class.java),
            "com.intellij.statusBarWidgetFactory" to ("implementation" to StatusBarWidgetFactory::class.java),
            "com.intellij.welcomeTabFactory" to ("implementation" to WelcomeTabFactory::class.java),
            "com.intellij.externalAnnotator" to ("implementationClass" to ExternalAnnotator::class.java),
            "com.intellij.copyPastePreProcessor" to ("implementation" to CopyPastePreProcessor::class.java),
            "com.intellij.notificationGroup" to null,
        )
        // The plugin's own points: their extensions implement the declared interface.
        for (point in root.children("extensionPoints").flatMap { it.children("extensionPoint") }) {
            // The plugin's own points are added before any extension is checked, keyed by
            // qualified name with "implementation" as the class attribute; an interface that does
            // not load fails here.
            points[point.getAttribute("qualifiedName")] = "implementation" to Class.forName(point.getAttribute("interface"))
        }

        for (block in root.children("extensions")) {
            for (e in block.children()) {
                // The point name joins the block's namespace and the tag, e.g. com.intellij and
                // toolWindow give com.intellij.toolWindow.
                val name = "${block.getAttribute("defaultExtensionNs")}.${e.tagName}"
                // Any extension whose point has no entry fails, so each new kind of registration
                // needs an entry in points; an entry present but null, such as notificationGroup,
                // passes this check and is skipped by the continue below.
                if (name !in points) fail<Unit>("no check for $name")
                val (attribute, type) = points[name] ?: continue
                val cls = assertImplements(type, e.getAttribute(attribute))
                if (type == StatusBarWidgetFactory::class.java) {
                    // A status bar widget factory is also built with its no-argument constructor,
                    // and its reported id must equal the id attribute in the descriptor.
                    assertEquals(e.getAttribute("id"), (cls.getDeclaredConstructor().newInstance() as StatusBarWidgetFactory).getId())
                }
            }
        }
        for (listener in root.children("applicationListeners").flatMap { it.children("listener") }) {
            // Each application listener must implement the listener interface named by its topic
            // attribute.
            assertImplements(Class.forName(listener.getAttribute("topic")), listener.getAttribute("class"))
        }
        for (action in root.children("actions").flatMap { it.children() }.filter { it.hasAttribute("class") }) {
            // Only entries with a class attribute are checked: a group must be an ActionGroup, and
            // any other element an AnAction.
            assertImplements(if (action.tagName == "group") ActionGroup::class.java else AnAction::class.java, action.getAttribute("class"))
        }
    }
}
