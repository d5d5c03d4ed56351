/*
 * HTML escaping for text placed into the task page, and Markdown rendering of the server's task
 * texts (description, lesson notes, hints). Raw HTML in the Markdown is escaped and unsafe link
 * URLs are dropped, since the page can submit.
 */
package app.brinerix.intellij.ui.task

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

object Markdown {
    private val parser = Parser.builder().build()
    private val renderer = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build()

    /** Safe in text and in double-quoted attributes; newlines are kept. */
    fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** An HTML fragment of the rendered Markdown. */
    fun toHtml(markdown: String): String = renderer.render(parser.parse(markdown))
}
