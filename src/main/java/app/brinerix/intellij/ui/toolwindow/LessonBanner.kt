/*
 * Renders a banner strip for the live lesson that LessonMode reports; the strip is hidden by
 * default. Callers invoke update with a flag saying whether this is a course project. Update
 * switches visibility and fills the bold title and grey subtitle labels. titleOf builds the title
 * from the lesson's optional start and end timestamps, each converted to local hours and minutes.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.realtime.Signal
import app.brinerix.intellij.session.LessonMode
import app.brinerix.intellij.ui.BrinerixPalette

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Strip shown above the content while a lesson is live in a course project: a dot, the lesson
 * title with its time range, and the topic and teacher underneath.
 */
class LessonBanner : JPanel(BorderLayout(JBUI.scale(8), 0)) {

    /**
     * Title and subtitle are the only parts that change after construction, and update rewrites
     * both.
     */
    private val title = JBLabel().apply { font = JBUI.Fonts.label().asBold() }
    private val sub = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }

    init {
        border = JBUI.Borders.compound(
            JBUI.Borders.customLineBottom(JBUI.CurrentTheme.ToolWindow.borderColor()),
            JBUI.Borders.empty(8, 10),
        )

        add(Dot(), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(title)
            add(sub)
        }, BorderLayout.CENTER)

        // The banner starts hidden until update finds a live lesson in a course project.
        isVisible = false
    }

    /** Refresh from [LessonMode]; hidden on non-course projects and when no lesson is live. */
    fun update(inCourseProject: Boolean) {
        val lesson = LessonMode.get().lesson
        isVisible = inCourseProject && lesson != null
        // With no lesson, the labels keep their previous text and only visibility changes.
        if (lesson == null) return

        title.text = titleOf(lesson)
        // A missing topic or teacher is dropped: only a teacher gives just the name with no
        // separator, and neither gives an empty string, which hides the subtitle.
        sub.text = listOfNotNull(lesson.topic, lesson.teacherName).joinToString(" · ")
        sub.isVisible = sub.text.isNotEmpty()
        // Revalidate because new label text can change the preferred size and the layout.
        revalidate()
        repaint()
    }

    private class Dot : JComponent() {
        init { preferredSize = JBUI.size(10, 10) }

        override fun paintComponent(g: Graphics) {
            val g2 = g as Graphics2D
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )
            g2.color = BrinerixPalette.LIME.color
            val d = JBUI.scale(8)
            // Fills a scaled 8-pixel circle, centred horizontally and 5 scaled pixels from the
            // top; at scale 1 with width 10, x = (10 - 8) / 2 = 1.
            g2.fillOval((width - d) / 2, JBUI.scale(5), d, d)
        }
    }

    companion object {
        /** The banner title — time range when both ends are known, start time alone, or the plain text. */
        fun titleOf(lesson: Signal.LessonStarted): String {
            // Each end is parsed separately, so an unparsable end falls back to the "since" form,
            // and an unparsable start falls back to the plain text even when the end is valid.
            val from = lesson.startedAt?.let(::hhmm)
            val to = lesson.endsAt?.let(::hhmm)
            return when {
                from != null && to != null -> BrinerixBundle.message("lesson.banner.range", from, to)
                from != null -> BrinerixBundle.message("lesson.banner.since", from)
                else -> BrinerixBundle.message("lesson.banner")
            }
        }

        /** Local "HH:mm" of an ISO zoned timestamp, or null if it can't be parsed. */
        private fun hhmm(iso: String): String? = runCatching {
            // ZonedDateTime.parse requires an offset or zone, so a bare local timestamp fails.
            // runCatching turns that failure, or any other, into null rather than an exception.
            ZonedDateTime.parse(iso)
                .withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        }.getOrNull()
    }
}
