/* Stand-in for the IntelliJ Platform: sizes (no scaling here), borders, fonts and theme colours of the running Swing look and feel. */
package com.intellij.util.ui

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder
import javax.swing.text.html.HTMLEditorKit

object JBUI {
    /**
     * Returns i unchanged, unlike IntelliJ's JBUI, which multiplies it by the IDE's UI scale; the
     * sizes and borders below are therefore unscaled too.
     */
    @JvmStatic fun scale(i: Int) = i
    @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)

    object Borders {
        @JvmStatic fun empty(): Border = empty(0)
        @JvmStatic fun empty(offsets: Int): Border = empty(offsets, offsets)
        @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
        @JvmStatic fun emptyLeft(offset: Int) = empty(0, offset, 0, 0)
        @JvmStatic fun emptyTop(offset: Int) = empty(offset, 0, 0, 0)
        @JvmStatic fun compound(outer: Border?, inner: Border?): Border = CompoundBorder(outer, inner)
        @JvmStatic fun customLineTop(color: Color): Border = MatteBorder(1, 0, 0, 0, color)
        @JvmStatic fun customLineBottom(color: Color): Border = MatteBorder(0, 0, 1, 0, color)
    }

    object Fonts {
        @JvmStatic fun label() = JBFont(UIUtil.getLabelFont())
        @JvmStatic fun label(size: Float) = JBFont(UIUtil.getLabelFont().deriveFont(size))
        @JvmStatic fun smallFont() = label(UIUtil.getLabelFont().size2D - 2)
    }

    object CurrentTheme {
        object ToolWindow {
            @JvmStatic fun borderColor(): Color = JBColor.border()
        }

        object ActionButton {
            @JvmStatic fun hoverBackground(): Color = JBColor(Color(0xDFE1E5), Color(0x393B40))
        }

        object Banner {
            @JvmField val WARNING_BACKGROUND: Color = JBColor(Color(0xFFF6DE), Color(0x3D3223))
        }

        object Button {
            @JvmStatic fun defaultButtonColorStart(): Color = JBColor(Color(0x3574F0), Color(0x3574F0))
            @JvmStatic fun defaultButtonForeground(): Color = Color.WHITE
        }

        object StatusBar {
            object Widget {
                @JvmField val FOREGROUND: Color = UIUtil.getLabelForeground()
            }
        }
    }
}

class JBFont internal constructor(font: Font) : Font(font) {
    fun asBold() = JBFont(deriveFont(BOLD))
}

object UIUtil {
    @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)
    @JvmStatic fun getTextFieldBackground(): Color = UIManager.getColor("TextField.background") ?: Color.WHITE
    @JvmStatic fun getContextHelpForeground(): Color = JBColor(Color(0x6C707E), Color(0x868A91))
}

/** The placeholder text of an empty field. */
class StatusText {
    var text: String = ""
}

object HTMLEditorKitBuilder {
    @JvmStatic fun simple() = HTMLEditorKit()
}
