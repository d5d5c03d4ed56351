/*
 * Markdown of the server's task texts: raw HTML and unsafe links are neutralised, lists and code
 * are rendered.
 */
package app.brinerix.intellij.ui.task

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkdownTest {
    @Test
    fun escapesRawHtmlAndRendersListsAndCode() {
        val html = Markdown.toHtml("- one\n- `x < y`\n\n```\nint a;\n```\n\n<script>alert(1)</script>\n\n[go](javascript:alert(1))")
        assertTrue("<ul>\n<li>one</li>\n<li><code>x &lt; y</code></li>" in html, html)
        assertTrue("<pre><code>int a;\n</code></pre>" in html, html)
        assertFalse("<script>" in html || "javascript:" in html, html)
        assertEquals("a &amp; &lt;b&gt; &quot;c&quot;\nd", Markdown.escape("a & <b> \"c\"\nd"))
    }
}
