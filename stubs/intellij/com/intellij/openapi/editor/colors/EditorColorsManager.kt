/* Stand-in for the IntelliJ Platform: the editor colour scheme, that of the plain text areas here. */
package com.intellij.openapi.editor.colors

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager

class EditorColorsScheme internal constructor() {
    val defaultBackground: Color get() = UIManager.getColor("TextArea.background") ?: Color.WHITE
    val editorFontName: String get() = Font.MONOSPACED
}

class EditorColorsManager private constructor() {
    val globalScheme = EditorColorsScheme()

    companion object {
        private val instance = EditorColorsManager()
        @JvmStatic fun getInstance() = instance
    }
}
