/* Stand-in for the IntelliJ Platform: the look and feel in use (the running Swing one). */
package com.intellij.ide.ui

import javax.swing.UIManager

class UIThemeLookAndFeelInfo(val id: String, val name: String)

class LafManager private constructor() {
    val currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo?
        get() = UIManager.getLookAndFeel()?.let { UIThemeLookAndFeelInfo(it.id, it.name) }

    companion object {
        private val instance = LafManager()
        @JvmStatic fun getInstance() = instance
    }
}
