/* Stand-in for the IntelliJ Platform: the contents of a tool window; several contents are shown as tabs. */
package com.intellij.ui.content

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

/**
 * isLockable is only kept; nothing here lets a content be pinned, as the platform does.
 */
class Content internal constructor(val component: JComponent, val displayName: String?, val isLockable: Boolean)

object ContentFactory {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName, isLockable)
}

class ContentManager internal constructor() {
    private val contents = mutableListOf<Content>()
    val factory get() = ContentFactory
    internal val component = JPanel(BorderLayout())

    fun addContent(content: Content) {
        contents += content
        component.removeAll()
        component.add(contents.singleOrNull()?.component
            ?: JTabbedPane().apply { contents.forEach { addTab(it.displayName.orEmpty(), it.component) } })
        component.revalidate()
    }
}
