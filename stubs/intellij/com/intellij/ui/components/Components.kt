/* Stand-in for the IntelliJ Platform: plain Swing components under the platform's names; a text field with a placeholder text; a link button. */
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Insets
import java.awt.event.ActionEvent
import java.util.Vector
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingConstants

open class JBLabel(text: String = "", icon: Icon? = null, horizontalAlignment: Int = SwingConstants.LEADING) :
    JLabel(text, icon, horizontalAlignment)

open class JBList<E>(items: Collection<E>) : JList<E>(Vector(items))

open class JBScrollPane(view: Component) : JScrollPane(view)

open class JBTextField : JTextField() {
    val emptyText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty() && emptyText.text.isNotEmpty()) {
            g.color = Color.GRAY
            g.drawString(emptyText.text, insets.left + 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
        }
    }
}

open class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
    init {
        isBorderPainted = false
        isContentAreaFilled = false
        horizontalAlignment = LEFT
        margin = Insets(0, 0, 0, 0)
        // A fixed colour; the platform's link takes its colour from the current theme.
        foreground = Color(0x2558C4)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener(perform)
    }
}
