/* Stand-in for the IntelliJ Platform: the platform's icons, blank 16x16 placeholders. */
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object AllIcons {
    object Actions {
        @JvmField val More: Icon = IconLoader.blank()
        @JvmField val Refresh: Icon = IconLoader.blank()
    }
}
