/* Stand-in for the IntelliJ Platform: document change events and the listener list for all documents. */
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
    val isWholeTextReplaced: Boolean = false,
) {
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
}

interface DocumentListener {
    /**
     * Only documentChanged is offered; the platform's DocumentListener also has
     * beforeDocumentChange, called before each change.
     */
    fun documentChanged(event: DocumentEvent) {}
}

class EditorEventMulticaster internal constructor() {
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        addDocumentListener(listener)
        Disposer.register(parentDisposable) { removeDocumentListener(listener) }
    }

    fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }

    internal fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
