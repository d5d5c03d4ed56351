package app.brinerix.intellij.session

import app.brinerix.intellij.check.StyleFinding

/**
 * `parsed` tells whether the style findings could be parsed; `findings` is
 * the parsed list.
 */
data class StyleView(
    val parsed: Boolean,
    val findings: List<StyleFinding>,
)
