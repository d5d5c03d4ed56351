/*
 * Finds editor documents with unsaved changes whose local files lie under a directory, then either
 * snapshots their bytes as they would be written or saves them. Both public methods rely on the
 * private filter, which runs inside a read action for snapshots and the emptiness check, and on
 * the EDT while saving.
 */
package app.brinerix.intellij.check

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.text.StringUtil
import java.nio.file.Path

/**
 * Editor buffers not yet written to disk.
 */
internal object UnsavedDocuments {

    /** Unsaved files under [dir], content in the file's line separators and charset, keyed by nio-normalized path. */
    fun under(dir: Path): Map<Path, ByteArray> = ReadAction.compute<Map<Path, ByteArray>, Throwable> {
        unsaved(dir).associate { (path, doc) ->
            val file = FileDocumentManager.getInstance().getFile(doc)!!
            // Editor text always uses \n internally, so a file with a detected CRLF separator gets
            // CRLF back; \n is the fallback.
            val text = StringUtil.convertLineSeparators(doc.text, file.detectedLineSeparator ?: "\n")
            path to text.toByteArray(file.charset)
        }
    }

    /** Flushes them to disk on the EDT. No-op when nothing under [dir] is unsaved. */
    fun save(dir: Path) {
        // The read-action check avoids entering the EDT when nothing is pending; the list is
        // recomputed inside because it may change meanwhile.
        if (ReadAction.compute<Boolean, Throwable> { unsaved(dir).isEmpty() }) return
        ApplicationManager.getApplication().invokeAndWait(
            {
                val fdm = FileDocumentManager.getInstance()
                unsaved(dir).forEach { (_, doc) -> fdm.saveDocument(doc) }
            },
            ModalityState.defaultModalityState(),
        )
    }

    private fun unsaved(dir: Path): List<Pair<Path, Document>> {
        val root = dir.toAbsolutePath().normalize()
        val fdm = FileDocumentManager.getInstance()
        return fdm.unsavedDocuments.mapNotNull { doc ->
            val file = fdm.getFile(doc) ?: return@mapNotNull null
            if (!file.isInLocalFileSystem) return@mapNotNull null
            // Files whose nio path can't be resolved are skipped.
            val path = runCatching { file.toNioPath() }.getOrNull()?.toAbsolutePath()?.normalize()
            // Path.startsWith compares whole segments, so /a/bc is not under /a/b.
            if (path == null || !path.startsWith(root)) return@mapNotNull null
            path to doc
        }
    }
}
