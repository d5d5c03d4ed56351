/*
 * Connects sign-in events to a full re-render of the panel.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.events.BrinerixEvents

import com.intellij.openapi.application.ApplicationManager

/** Re-render the panel when sign-in state changes. */
internal class PanelAuthListener(private val panel: BrinerixPanel) : BrinerixEvents {
    override fun authChanged() {
        // The render is queued with invokeLater, so it runs on the EDT whichever thread delivers
        // the event.
        ApplicationManager.getApplication().invokeLater { panel.render() }
    }
}
