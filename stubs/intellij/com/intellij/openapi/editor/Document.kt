/* Stand-in for the IntelliJ Platform: the editor text model (Document), Editor and EditorFactory (document events of all documents). */
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.project.Project

interface Document {
    val text: String
    val charsSequence: CharSequence
    val textLength: Int
    val lineCount: Int
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun setText(text: CharSequence)
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
}

interface Editor {
    val document: Document
    val project: Project?
}

/**
 * Only the event multicaster exists in this stub; the platform's EditorFactory also creates and
 * releases editors.
 */
class EditorFactory private constructor() {
    val eventMulticaster = EditorEventMulticaster()

    companion object {
        private val instance = EditorFactory()
        @JvmStatic fun getInstance() = instance
    }
}
