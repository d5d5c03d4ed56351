/*
 * Stand-in for the IntelliJ Platform: the editor area of a project, tabs of plain text areas on the
 * files' documents. Paste runs the pasted text through the plugin's copyPastePreProcessors; lines
 * the daemon marked are highlighted, with the message as tooltip.
 */
package com.intellij.openapi.fileEditor

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Color
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.ToolTipManager
import javax.swing.text.DefaultHighlighter

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int = 0, val column: Int = 0) {
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
    }
}

/**
 * Tabs are only ever added in this stub; there is no closeFile, unlike the platform's
 * FileEditorManager.
 */
class FileEditorManager private constructor(private val project: Project) {
    internal val component = JTabbedPane()
    internal val editors = mutableListOf<TextEditor>()

    val selectedFiles: Array<VirtualFile> get() = listOfNotNull(editors.getOrNull(component.selectedIndex)?.file).toTypedArray()

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val editor = editors.firstOrNull { it.file == descriptor.file } ?: run {
            val document = FileDocumentManager.getInstance().getDocument(descriptor.file) as DocumentImpl? ?: return null
            TextEditor(project, descriptor.file, document).also {
                editors += it
                component.addTab(it.file.name, JScrollPane(it.area))
                DaemonCodeAnalyzer.getInstance(project).restart()
            }
        }
        component.selectedIndex = editors.indexOf(editor)
        val area = editor.area
        val line = descriptor.line.coerceIn(0, area.lineCount - 1)
        area.caretPosition = (area.getLineStartOffset(line) + descriptor.column).coerceAtMost(area.getLineEndOffset(line))
        if (focusEditor) area.requestFocusInWindow()
        return editor
    }

    companion object {
        private val managers = ConcurrentHashMap<Project, FileEditorManager>()

        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = managers.getOrPut(project) { FileEditorManager(project) }

        internal fun remove(project: Project) = managers.remove(project)
    }
}

internal class TextEditor(override val project: Project, val file: VirtualFile, override val document: DocumentImpl) : Editor {
    private var marks: List<Pair<TextRange, String>> = emptyList()

    val area: JTextArea = object : JTextArea(document.swingDocument) {
        override fun paste() {
            var text = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String ?: return
            val psi = PsiManager.getInstance(project).findFile(file)
            // The raw-text argument is always null here, whereas the platform passes the
            // clipboard's RawText when the copied content carries one.
            if (psi != null) for (p in pastePreProcessors) text = p.preprocessOnPaste(project, psi, this@TextEditor, text, null)
            replaceSelection(text)
        }

        override fun getToolTipText(event: MouseEvent): String? {
            val offset = viewToModel2D(event.point)
            return marks.filter { (range, _) -> offset in range.startOffset..range.endOffset }.joinToString("<br>") { it.second }
                .ifEmpty { null }?.let { "<html>$it</html>" }
        }
    }.apply {
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        tabSize = 4
        ToolTipManager.sharedInstance().registerComponent(this)
    }

    /** Highlights the given ranges, each with its message as tooltip. */
    fun mark(marks: List<Pair<TextRange, String>>) {
        this.marks = marks
        area.highlighter.removeAllHighlights()
        for ((range, _) in marks) area.highlighter.addHighlight(range.startOffset, range.endOffset, painter)
    }

    companion object {
        private val painter = DefaultHighlighter.DefaultHighlightPainter(Color(0xFFE8A3))
        private val pastePreProcessors by lazy {
            PluginXml.extensions("com.intellij.copyPastePreProcessor")
                .map { PluginXml.newInstance(it.getAttribute("implementation")) as CopyPastePreProcessor }
        }
    }
}
