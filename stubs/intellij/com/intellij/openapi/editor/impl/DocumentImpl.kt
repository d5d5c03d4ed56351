/*
 * Stand-in for the IntelliJ Platform: a Document over a Swing PlainDocument. Every change of
 * swingDocument (through Document's methods or a text area built on it) fires DocumentEvents to the
 * document's listeners and to EditorFactory's multicaster.
 */
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.AttributeSet
import javax.swing.text.PlainDocument

class DocumentImpl(text: CharSequence) : Document {
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private var silent = true

    val swingDocument: PlainDocument = object : PlainDocument() {
        override fun insertString(offs: Int, str: String?, a: AttributeSet?) {
            super.insertString(offs, str, a)
            if (!silent && !str.isNullOrEmpty()) changed(DocumentEvent(this@DocumentImpl, offs, "", str))
        }

        override fun remove(offs: Int, len: Int) {
            val old = getText(offs, len)
            super.remove(offs, len)
            if (!silent && len > 0) changed(DocumentEvent(this@DocumentImpl, offs, old, ""))
        }
    }

    init {
        swingDocument.insertString(0, text.toString(), null)
        silent = false
    }

    override val text: String get() = swingDocument.getText(0, swingDocument.length)
    override val charsSequence: CharSequence get() = text
    override val textLength: Int get() = swingDocument.length
    override val lineCount: Int get() = if (textLength == 0) 0 else swingDocument.defaultRootElement.elementCount

    override fun getLineNumber(offset: Int) = swingDocument.defaultRootElement.getElementIndex(offset)
    override fun getLineStartOffset(line: Int) = swingDocument.defaultRootElement.getElement(line).startOffset
    override fun getLineEndOffset(line: Int) = swingDocument.defaultRootElement.getElement(line).endOffset - 1

    override fun setText(text: CharSequence) {
        val old = this.text
        silent = true
        try {
            swingDocument.replace(0, swingDocument.length, text.toString(), null)
        } finally {
            silent = false
        }
        changed(DocumentEvent(this, 0, old, text, true))
    }

    /**
     * No write action is required for changes here, while the platform's DocumentImpl asserts
     * write access for each modification.
     */
    override fun insertString(offset: Int, s: CharSequence) = swingDocument.insertString(offset, s.toString(), null)
    override fun deleteString(startOffset: Int, endOffset: Int) = swingDocument.remove(startOffset, endOffset - startOffset)
    /**
     * PlainDocument's replace runs remove and then insertString, so listeners get a deletion event
     * and an insertion event, where the platform sends one event with both fragments.
     */
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) =
        swingDocument.replace(startOffset, endOffset - startOffset, s.toString(), null)

    override fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        addDocumentListener(listener)
        Disposer.register(parentDisposable) { removeDocumentListener(listener) }
    }

    override fun removeDocumentListener(listener: DocumentListener) {
        listeners -= listener
    }

    private fun changed(event: DocumentEvent) {
        listeners.forEach { it.documentChanged(event) }
        EditorFactory.getInstance().eventMulticaster.documentChanged(event)
    }
}
