/*
 * Stand-in for the IntelliJ Platform: message boxes through JOptionPane, dialogs as modal JDialogs
 * with OK and Cancel, the panel the UI DSL builds (it applies, resets and compares its bindings),
 * and the combo box.
 */
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.LayoutManager
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.border.Border

private fun activeWindow() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

object Messages {
    const val YES = 0
    const val NO = 1

    @JvmStatic fun getCancelButton() = "Cancel"

    /**
     * The project argument is ignored and the box is parented to the focused window, whereas the
     * platform uses the project's frame as parent.
     */
    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int {
        val answer = JOptionPane.showOptionDialog(activeWindow(), message, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, icon, arrayOf(yesText, noText), yesText)
        return if (answer == 0) YES else NO
    }

    @JvmStatic
    fun showInfoMessage(project: Project?, message: String, title: String) =
        JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.INFORMATION_MESSAGE)
}

abstract class DialogWrapper(project: Project?) {
    var title: String = ""
    var isOK = false
        private set
    private var center: JComponent? = null
    private var dialog: JDialog? = null

    protected fun init() {
        center = createCenterPanel()
    }

    protected abstract fun createCenterPanel(): JComponent?

    fun show() {
        val d = JDialog(activeWindow(), title, Dialog.ModalityType.APPLICATION_MODAL)
        dialog = d
        val ok = JButton("OK").apply { addActionListener { doOKAction() } }
        center?.let { d.contentPane.add(it, BorderLayout.CENTER) }
        d.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(ok)
            add(JButton("Cancel").apply { addActionListener { close(CANCEL_EXIT_CODE) } })
        }, BorderLayout.SOUTH)
        d.rootPane.defaultButton = ok
        d.pack()
        d.setLocationRelativeTo(d.owner)
        d.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    /**
     * OK closes at once here; the platform's DialogWrapper first runs its validation and keeps the
     * dialog open when that reports an error.
     */
    protected open fun doOKAction() = close(OK_EXIT_CODE)

    fun close(exitCode: Int) {
        isOK = exitCode == OK_EXIT_CODE
        dialog?.dispose()
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
    internal val resetCallbacks = mutableListOf<() -> Unit>()
    internal val applyCallbacks = mutableListOf<() -> Unit>()
    internal val isModifiedCallbacks = mutableListOf<() -> Boolean>()

    fun reset() = resetCallbacks.forEach { it() }
    fun apply() = applyCallbacks.forEach { it() }
    fun isModified() = isModifiedCallbacks.any { it() }

    fun withBorder(border: Border): DialogPanel {
        this.border = border
        return this
    }
}

open class ComboBox<E> : JComboBox<E>()
