/*
 * Stand-in for the IntelliJ Platform: one Document per file, loaded from disk with \n line ends.
 * It tracks unsaved documents; saving writes the file back in its own line separator and publishes
 * a VFileContentChangeEvent (isFromSave) on VirtualFileManager.VFS_CHANGES.
 */
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import java.nio.file.Files

class FileDocumentManager private constructor() {
    private val documents = HashMap<VirtualFile, DocumentImpl>()
    private val unsaved = LinkedHashSet<Document>()

    @Synchronized
    fun getDocument(file: VirtualFile): Document? {
        documents[file]?.let { return it }
        // Any valid non-directory file gets a document here; the platform returns null for binary
        // files.
        if (file.isDirectory || !file.isValid) return null
        val document = DocumentImpl(load(file))
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                synchronized(this@FileDocumentManager) { unsaved += document }
            }
        })
        documents[file] = document
        return document
    }

    @Synchronized
    fun getCachedDocument(file: VirtualFile): Document? = documents[file]

    @Synchronized
    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    val unsavedDocuments: Array<Document>
        @Synchronized get() = unsaved.toTypedArray()

    @Synchronized
    fun isDocumentUnsaved(document: Document) = document in unsaved

    /**
     * No write action is asked for and no FileDocumentManagerListener hears beforeDocumentSaving,
     * both of which the platform's save involves.
     */
    fun saveDocument(document: Document) {
        val file = synchronized(this) { if (unsaved.remove(document)) getFile(document) else null } ?: return
        val text = StringUtil.convertLineSeparators(document.text, file.detectedLineSeparator ?: "\n")
        Files.writeString(file.toNioPath(), text, file.charset)
        LocalFileSystem.getInstance().saw(file.toNioPath())
        LocalFileSystem.getInstance().publish(listOf(VFileContentChangeEvent(file, true, false)))
    }

    fun saveAllDocuments() = unsavedDocuments.forEach(::saveDocument)

    /** After a refresh found [file] changed on disk: an open document without unsaved changes takes the new text. */
    internal fun reloadIfUnmodified(file: VirtualFile) {
        val document = getCachedDocument(file) ?: return
        ApplicationManager.getApplication().invokeLater {
            if (isDocumentUnsaved(document) || !file.isValid) return@invokeLater
            document.setText(load(file))
            synchronized(this) { unsaved -= document }
        }
    }

    private fun load(file: VirtualFile): String {
        val raw = String(file.contentsToByteArray(), file.charset)
        file.detectedLineSeparator = if ("\r\n" in raw) "\r\n" else if ('\n' in raw) "\n" else null
        return StringUtil.convertLineSeparators(raw)
    }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance() = instance
    }
}
