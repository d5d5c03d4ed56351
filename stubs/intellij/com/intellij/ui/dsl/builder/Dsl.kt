/*
 * Stand-in for the IntelliJ Platform: the Kotlin UI DSL. panel { row(label) { cells } } builds a
 * DialogPanel of real Swing components, one row per line (a row's label in the first column); the
 * bindings of its cells are loaded at once, and the panel applies, resets and compares them.
 */
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.text.JTextComponent

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

enum class TopGap(internal val pixels: Int) { SMALL(6), MEDIUM(12) }

fun panel(init: Panel.() -> Unit): DialogPanel = Panel().also(init).build()

private fun commentLabel(text: String) = JLabel(text).apply {
    foreground = UIUtil.getContextHelpForeground()
    font = JBUI.Fonts.smallFont()
}

private fun constraints(x: Int, y: Int, setup: GridBagConstraints.() -> Unit = {}) =
    GridBagConstraints().apply { gridx = x; gridy = y; anchor = GridBagConstraints.WEST }.apply(setup)

class Panel internal constructor() {
    private val dialogPanel = DialogPanel(GridBagLayout())
    private val rows = mutableListOf<Row>()

    fun row(label: String? = null, init: Row.() -> Unit): Row = Row(dialogPanel, label).also { rows += it; it.init() }

    fun separator(): Row = row { cell(JSeparator()).align(AlignX.FILL) }

    internal fun build(): DialogPanel {
        rows.forEachIndexed { y, row -> row.addTo(dialogPanel, y) }
        dialogPanel.add(Box.createGlue(), constraints(0, rows.size) { weighty = 1.0 })
        return dialogPanel
    }
}

class Row internal constructor(private val panel: DialogPanel, private val label: String?) {
    private val cells = mutableListOf<Cell<*>>()
    private var gap = 0

    fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, panel).also { cells += it }
    fun label(text: String) = cell(JLabel(text))
    fun text(text: String, maxLineLength: Int = 70) =
        cell(JLabel(if (text.length > maxLineLength) "<html><div style='width:${maxLineLength * 6}px'>$text</div></html>" else text))
    fun comment(comment: String) = cell(commentLabel(comment))
    fun icon(icon: Icon) = cell(JLabel(icon))
    fun button(text: String, actionListener: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(actionListener) })
    fun link(text: String, action: (ActionEvent) -> Unit) = cell(ActionLink(text, action))
    fun textField() = cell(JBTextField().apply { columns = 20 })
    fun checkBox(text: String) = cell(JCheckBox(text))

    fun topGap(topGap: TopGap): Row {
        gap = topGap.pixels
        return this
    }

    internal fun addTo(parent: JPanel, y: Int) {
        val insets = Insets(gap + 2, 0, 2, 6)
        if (label != null) parent.add(JLabel(label), constraints(0, y) { this.insets = insets })
        val line = JPanel(GridBagLayout()).apply { isOpaque = false }
        cells.forEachIndexed { x, cell ->
            line.add(cell.view(), constraints(x, 0) {
                this.insets = Insets(0, 0, 0, 6)
                // AlignX.CENTER has no case, so such a cell sits at the left, where the platform
                // centres it.
                if (cell.alignX == AlignX.RIGHT) anchor = GridBagConstraints.EAST
                if (cell.alignX == AlignX.FILL) fill = GridBagConstraints.HORIZONTAL
                if (cell.alignX == AlignX.RIGHT || cell.alignX == AlignX.FILL) weightx = 1.0
            })
        }
        if (cells.none { it.alignX == AlignX.RIGHT || it.alignX == AlignX.FILL }) line.add(Box.createGlue(), constraints(cells.size, 0) { weightx = 1.0 })
        parent.add(line, constraints(if (label == null) 0 else 1, y) {
            gridwidth = if (label == null) 2 else 1
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            this.insets = insets
        })
    }
}

class Cell<T : JComponent> internal constructor(val component: T, private val panel: DialogPanel) {
    internal var alignX = AlignX.LEFT
    private var comment: String? = null

    fun align(align: AlignX): Cell<T> {
        alignX = align
        return this
    }

    fun applyToComponent(task: T.() -> Unit): Cell<T> {
        component.task()
        return this
    }

    fun enabled(isEnabled: Boolean) = applyToComponent { this.isEnabled = isEnabled }

    fun bold() = applyToComponent { font = font.deriveFont(Font.BOLD) }

    fun comment(comment: String?): Cell<T> {
        this.comment = comment
        return this
    }

    internal fun view(): JComponent =
        comment?.let { JPanel(BorderLayout()).apply { isOpaque = false; add(component); add(commentLabel(it), BorderLayout.SOUTH) } } ?: component

    /** Registers a binding with the panel and loads its value now. */
    internal fun bind(reset: () -> Unit, apply: () -> Unit, isModified: () -> Boolean): Cell<T> {
        panel.resetCallbacks += reset
        panel.applyCallbacks += apply
        panel.isModifiedCallbacks += isModified
        reset()
        return this
    }
}

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
    bind({ component.text = getter() }, { setter(component.text) }, { component.text != getter() })

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
    bind({ component.isSelected = getter() }, { setter(component.isSelected) }, { component.isSelected != getter() })
