/*
 * Shows the task panel with plain Swing: an HTML editor pane inside a scroll pane, a row of tab
 * buttons, a timer strip with a finish button, and native Check and Submit buttons. Callers push
 * state through render, exam and timer. Each of these sets which controls are visible and reloads
 * the pane through show, which uses shownKey to decide whether to keep the scroll position. Task
 * HTML first passes through swingHtml, which drops or rewrites markup the simple kit cannot show.
 * Every click, whether from a link or a button, ends up in TaskActions.handle as a command string.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.session.TaskTab
import app.brinerix.intellij.session.TaskView
import app.brinerix.intellij.timed.Countdown
import app.brinerix.intellij.ui.BrinerixPalette
import app.brinerix.intellij.ui.StatusTone

import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Point

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret

/** Native Swing rendering of the task view, with its own tab row, timer and Check/Submit buttons. */
class SwingTaskView(private val project: Project) : TaskViewComponent {

    private val pane = JEditorPane().apply {
        // The pane is read-only, and the caret policy set next stops text changes from moving the
        // view to the caret, so only show decides where the view scrolls.
        isEditable = false
        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
        editorKit = HTMLEditorKitBuilder.simple()
        addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                // A link such as brinerix:check reaches TaskActions as "check". A description
                // without the prefix is passed on unchanged.
                e.description?.removePrefix("brinerix:")?.let { TaskActions.handle(project, it) }
            }
        }
    }

    /**
     * The tabButtons initializer below fills this panel, so it must be declared before tabButtons.
     */
    private val tabs = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))

    private val check = JButton(BrinerixBundle.message("action.check.local")).apply {
        addActionListener { TaskActions.handle(project, "check") }
    }
    private val submit = JButton(BrinerixBundle.message("action.submit")).apply {
        addActionListener { TaskActions.handle(project, "submit") }
    }

    private val timerLabel = JBLabel()
    /**
     * The range is 0 to 1000 so that timer() can map the countdown fraction straight onto it.
     */
    private val timerBar = JProgressBar(0, 1000).apply { preferredSize = JBUI.size(100, 4) }
    private val finishExam = JButton(BrinerixBundle.message("exam.finish")).apply {
        addActionListener { TaskActions.handle(project, "exam-finish") }
    }
    /**
     * The strip stays hidden until timer() receives a non-null timer.
     */
    private val timerPanel = JPanel(BorderLayout(0, JBUI.scale(4))).apply {
        isVisible = false
        border = JBUI.Borders.empty(4, 8)
        add(JPanel(BorderLayout()).apply {
            add(timerLabel, BorderLayout.CENTER)
            add(finishExam, BorderLayout.EAST)
        }, BorderLayout.CENTER)
        add(timerBar, BorderLayout.SOUTH)
    }

    private val scroll = JBScrollPane(pane)
    private val root = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            add(timerPanel, BorderLayout.NORTH)
            add(tabs, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)
        add(scroll, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(check); add(submit) }, BorderLayout.SOUTH)
        border = JBUI.Borders.empty(4)
    }

    /**
     * Builds one button per TaskTab, in enum order. Each button is added to the tabs row as it is
     * built and sends "tab:" followed by the enum name, for example "tab:HINTS".
     */
    private val tabButtons: Map<TaskTab, JButton> = TaskTab.entries.associateWith { t ->
        JButton(BrinerixBundle.message("tab.${t.name.lowercase()}")).apply {
            addActionListener { TaskActions.handle(project, "tab:${t.name}") }
            tabs.add(this)
        }
    }

    override val component: JComponent get() = root

    override fun timer(timer: TimerView?) {
        timerPanel.isVisible = timer != null
        if (timer == null) return
        // After hand-in, only the label is shown and the countdown text is left off.
        timerLabel.text = TaskHtml.timerLabel(timer.kind, timer.handedIn) +
            if (timer.handedIn) "" else "  " + timer.countdown.text
        // Handed in or LAST_MINUTE gives WARN. NORMAL gives null, which falls back to the default
        // label color and an OK-colored bar. Any other level gives BAD.
        val color = when {
            timer.handedIn -> BrinerixPalette.WARN.color
            timer.countdown.level == Countdown.Level.NORMAL -> null
            timer.countdown.level == Countdown.Level.LAST_MINUTE -> BrinerixPalette.WARN.color
            else -> BrinerixPalette.BAD.color
        }
        timerLabel.foreground = color ?: UIUtil.getLabelForeground()
        timerBar.foreground = color ?: BrinerixPalette.OK.color
        // For example, a fraction of 0.25 sets the bar to 250 of 1000.
        timerBar.value = (timer.countdown.fraction * 1000).toInt()
        finishExam.isVisible = timer.kind == SessionKind.EXAM && !timer.handedIn
    }

    /**
     * The key is null, so the exam page always opens at the top. Tabs, Check and Submit stay
     * hidden until render shows them again.
     */
    override fun exam(exam: ExamDto, canStart: Boolean, timer: TimerView?) {
        timer(timer)
        show(TaskHtml.exam(exam, canStart), key = null)
        tabs.isVisible = false
        check.isVisible = false
        submit.isVisible = false
    }

    /**
     * Key of the page currently shown. Showing the same key again keeps the scroll position,
     * anything else scrolls back to the top.
     */
    private var shownKey: String? = null

    /**
     * Scrolling is kept only when key is non-null and equals the previous key. The viewport
     * position is read before the text is replaced and applied later, after the new content has
     * been laid out.
     */
    private fun show(html: String, key: String?) {
        val keep = key != null && key == shownKey
        val at = scroll.viewport.viewPosition
        shownKey = key
        // The dark flag picks the palette shades for the current theme.
        pane.text = "<html><body style='padding:8px'>${swingHtml(html, dark = !JBColor.isBright())}</body></html>"
        if (keep) SwingUtilities.invokeLater { scroll.viewport.viewPosition = at }
        else SwingUtilities.invokeLater { scroll.viewport.viewPosition = Point(0, 0) }
    }

    override fun render(view: TaskView?, timer: TimerView?) {
        timer(timer)
        show(
            html = view?.let { TaskHtml.body(it) ?: TaskHtml.empty() } ?: TaskHtml.empty(),
            key = view?.let { TaskHtml.viewKey(it) },
        )
        tabs.isVisible = true
        check.isVisible = true
        submit.isVisible = true
        // The Hints tab is hidden only when a view exists and hints are switched off for it.
        tabButtons.getValue(TaskTab.HINTS).isVisible = view == null || !TaskHtml.hintsOff(view)

        // Check and Submit are enabled only for a downloaded view with nothing running and not
        // busy.
        val ready = view != null && view.running == null && !view.busy && view.downloaded
        check.isEnabled = ready
        submit.isEnabled = ready
        // For example, zero attempts but an existing result still labels the button "submit
        // again".
        val again = view != null && (view.task.attempts > 0 || view.result != null)
        submit.text = BrinerixBundle.message(if (again) "action.submit.again" else "action.submit")
    }

    companion object {
        /**
         * Rewrites the task HTML into what the simple Swing HTML kit can show: tone icons become
         * colored text followed by their label, status pills get an inline color, action buttons
         * become `brinerix:` links and everything the kit cannot handle is dropped.
         */
        private val COLOR = Regex("""<svg[^>]*class="tone-([a-z]+)"[^>]*>.*?</svg><span class="sr">(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)
        /**
         * The whole class attribute is replaced, so the pill loses its class and keeps only the
         * inline color, or no attribute at all for an unknown tone.
         */
        private val PILL = Regex("""class="pill st-([a-z]+)"""")
        /**
         * Matches any button carrying a disabled attribute so it can be dropped before buttons are
         * turned into links.
         */
        private val DISABLED = Regex("""<button[^>]*\sdisabled[^>]*>.*?</button>""", RegexOption.DOT_MATCHES_ALL)

        /**
         * For example, <button onclick="brinerix('hint')">Hint</button> becomes <a
         * href="brinerix:hint">Hint</a> followed by a space, which the pane's listener sends as
         * "hint".
         */
        fun swingHtml(html: String, dark: Boolean): String {
            // A tone name that matches no StatusTone gives null, so the text is left uncolored.
            fun color(tone: String): String? = when (StatusTone.entries.find { it.css == tone }) {
                StatusTone.OK -> BrinerixPalette.OK.hex(dark)
                StatusTone.BAD -> BrinerixPalette.BAD.hex(dark)
                StatusTone.WARN -> BrinerixPalette.WARN.hex(dark)
                StatusTone.INFO -> BrinerixPalette.INFO.hex(dark)
                StatusTone.PEND -> BrinerixPalette.PEND.hex(dark)
                else -> null
            }
            // The order of steps matters. Tone icons are turned into text before all svg is
            // stripped at the end, so their labels survive. Tab, Check and Submit buttons are
            // removed before the link conversion, so they do not show up twice. Disabled buttons
            // are dropped before the conversion, so they never become live links. Buttons left
            // without a brinerix onclick are removed. Finally, onclick attributes are stripped or
            // folded into brinerix: hrefs.
            return html
                .replace(COLOR) { m ->
                    val c = color(m.groupValues[1])
                    (if (c != null) "<span style=\"color:$c\">${m.groupValues[2]}</span>" else m.groupValues[2]) + " · "
                }
                .replace(PILL) { m -> color(m.groupValues[1])?.let { "style=\"color:$it\"" } ?: "" }
                // Tabs, Check and Submit have their own native controls here.
                .replace(Regex("""<button[^>]*(?:class="t-tab"|onclick="brinerix\('(?:check|submit)'\)")[^>]*>.*?</button>""", RegexOption.DOT_MATCHES_ALL), "")
                .replace(DISABLED, "")
                // Remaining action buttons become links the kit follows.
                .replace(Regex("""<button[^>]*onclick="brinerix\('([^']*)'\)"[^>]*>(.*?)</button>""", RegexOption.DOT_MATCHES_ALL)) { m ->
                    "<a href=\"brinerix:${m.groupValues[1]}\">${m.groupValues[2]}</a> "
                }
                .replace(Regex("""<button[^>]*>.*?</button>""", RegexOption.DOT_MATCHES_ALL), "")
                // `href="#" onclick="brinerix('…');return false;"` becomes a `brinerix:` link the
                // simple kit will actually follow.
                .replace(Regex("""href="#"\s*onclick="brinerix\('([^']*)'\);return false;"""")) { "href=\"brinerix:${it.groupValues[1]}\"" }
                .replace(Regex("""onclick="brinerix\('([^']*)'\)[^"]*"""")) { "" }
                .replace(Regex("""<svg.*?</svg>""", RegexOption.DOT_MATCHES_ALL), "")
        }
    }
}
