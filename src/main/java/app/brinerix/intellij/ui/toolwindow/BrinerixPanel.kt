/*
 * Private helper that gives a component its border inline where it is built.
 */
package app.brinerix.intellij.ui.toolwindow

import javax.swing.JComponent
import javax.swing.border.Border

/** Sets the border and returns the component itself. */
private fun JComponent.withBorder(border: Border): JComponent {
    this.border = border
    return this
}
