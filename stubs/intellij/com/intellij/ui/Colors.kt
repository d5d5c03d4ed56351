/* Stand-in for the IntelliJ Platform: theme colours. The stand-in runs one Swing look and feel, so a JBColor is the side that fits it. */
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color

open class JBColor(light: Color, dark: Color) : Color((if (isBright()) light else dark).rgb, true) {
    constructor(light: Int, dark: Int) : this(Color(light), Color(dark))

    companion object {
        @JvmStatic fun isBright() = !ColorUtil.isDark(UIUtil.getPanelBackground())
        @JvmStatic fun border(): Color = JBColor(Color(0xC9CCD6), Color(0x4E5157))
        @JvmStatic fun lazy(supplier: () -> Color): JBColor = supplier().let { JBColor(it, it) }
    }
}

object ColorUtil {
    @JvmStatic
    fun mix(c1: Color, c2: Color, balance: Double): Color {
        fun part(a: Int, b: Int) = (a * (1 - balance) + b * balance).toInt()
        return Color(part(c1.red, c2.red), part(c1.green, c2.green), part(c1.blue, c2.blue))
    }

    @JvmStatic fun toHex(c: Color) = "%02x%02x%02x".format(c.red, c.green, c.blue)

    @JvmStatic fun isDark(c: Color) = (c.red * 299 + c.green * 587 + c.blue * 114) / 1000 < 128
}
