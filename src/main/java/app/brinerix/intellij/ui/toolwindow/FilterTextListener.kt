/*
 * Rebuilds the panel's tree on every change to the watched document's text.
 */
package app.brinerix.intellij.ui.toolwindow

import com.intellij.ui.DocumentAdapter

import javax.swing.event.DocumentEvent

internal class FilterTextListener(private val panel: BrinerixPanel) : DocumentAdapter() {
    override fun textChanged(e: DocumentEvent) = panel.rebuildTree()
}
