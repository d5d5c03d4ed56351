/*
 * Stand-in for the IntelliJ Platform: list and tree cell renderers, text attributes of the tree
 * renderer's fragments, a document listener with one callback, a search field, and popup menus of
 * action groups.
 */
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.menuItems
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.tree.TreeCellRenderer

class SimpleListCellRenderer<T> private constructor(private val nullValue: String, private val getText: (T) -> String) : ListCellRenderer<T> {
    private val delegate = DefaultListCellRenderer()

    override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, focused: Boolean): Component =
        delegate.getListCellRendererComponent(list, value?.let(getText) ?: nullValue, index, selected, focused)

    companion object {
        @JvmStatic fun <T> create(nullValue: String, getText: (T) -> String) = SimpleListCellRenderer(nullValue, getText)
    }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = Font.PLAIN
        const val STYLE_BOLD = Font.BOLD
        const val STYLE_SMALLER = 8
        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
        @JvmField val GRAYED_SMALL_ATTRIBUTES = SimpleTextAttributes(STYLE_SMALLER, Color.GRAY)
    }
}

/** Shows the appended fragments as one HTML label. */
abstract class ColoredTreeCellRenderer : JLabel(), TreeCellRenderer {
    private val plain = StringBuilder()
    private val html = StringBuilder()

    abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

    fun append(fragment: String, attributes: SimpleTextAttributes) {
        plain.append(fragment)
        var text = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;")
        if (attributes.style and SimpleTextAttributes.STYLE_BOLD != 0) text = "<b>$text</b>"
        if (attributes.style and SimpleTextAttributes.STYLE_SMALLER != 0) text = "<small>$text</small>"
        attributes.fgColor?.let { text = "<font color='#${ColorUtil.toHex(it)}'>$text</font>" }
        html.append(text)
    }

    /**
     * mainOnly is ignored and all appended text comes back; in the platform, true leaves out
     * fragments not appended as main text.
     */
    fun getCharSequence(mainOnly: Boolean): CharSequence = plain

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
    ): Component {
        plain.setLength(0)
        html.setLength(0)
        icon = null
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
        text = "<html>$html</html>"
        isOpaque = selected
        background = UIManager.getColor("Tree.selectionBackground")
        return this
    }
}

abstract class DocumentAdapter : DocumentListener {
    abstract fun textChanged(e: DocumentEvent)
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

/**
 * historyEnabled is ignored and no search history is kept, unlike the platform's field, which
 * keeps one when it is true.
 */
class SearchTextField(historyEnabled: Boolean = true) : JPanel(BorderLayout()) {
    val textEditor = JBTextField()
    var text: String
        get() = textEditor.text
        set(value) { textEditor.text = value }

    init { add(textEditor) }

    fun addDocumentListener(listener: DocumentListener) = textEditor.document.addDocumentListener(listener)
}

object PopupHandler {
    /** Shows the group's actions, updated each time, as a popup menu on right-click. */
    @JvmStatic
    fun installPopupMenu(component: JComponent, group: ActionGroup, place: String) {
        component.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)

            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                // place is never used here, and the group's children are fetched with a null
                // event; the platform updates them with an event for that place.
                val items = menuItems(group.getChildren(null), null)
                if (items.isNotEmpty()) JPopupMenu().apply { items.forEach { add(it) } }.show(component, e.x, e.y)
            }
        })
    }
}
