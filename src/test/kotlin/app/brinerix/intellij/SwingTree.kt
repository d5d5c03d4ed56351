/*
 * Test support for the Swing tests: runs a block on the event thread, and reads and clicks what a
 * component tree shows (its visible labels and buttons), as the user sees it.
 */
package app.brinerix.intellij

import com.intellij.openapi.application.ApplicationManager
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel

fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** The component and its visible descendants; a hidden component hides its subtree. */
fun Component.shown(): List<Component> =
    if (!isVisible) emptyList() else listOf(this) + ((this as? Container)?.components?.flatMap { it.shown() } ?: emptyList())

/** The texts of the visible labels and buttons. */
fun Component.texts(): List<String> = onEdt { shown().mapNotNull { (it as? JLabel)?.text ?: (it as? AbstractButton)?.text } }

fun Component.click(text: String) = onEdt { shown().filterIsInstance<AbstractButton>().first { it.text == text }.doClick() }
