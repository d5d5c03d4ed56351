/* Stand-in for the IntelliJ Platform: icons from resources. Swing reads no SVG, so an SVG icon is a blank 16x16 one. */
package com.intellij.openapi.util

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon =
        if (path.endsWith(".png")) ImageIcon(aClass.getResource(path)) else blank()

    internal fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
