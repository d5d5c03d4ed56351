/*
 * Builds the HTML and CSS for the JCEF task panel from session view models: `TaskView` for a task,
 * `ExamDto` for an exam and `TimerView` for a countdown. `page` is loaded once with a first body
 * and defines the in-page helpers; after that the host pushes `body`, `empty` or `exam` markup
 * through `setBody`, `timer` markup through `setTimer`, and `themeScript` output through
 * `setTheme`. `setBody` and `setTimer` depend on the class names, `data-key` and `#timer` id
 * written here, so the markup and the script must change together. The object holds no mutable
 * state; all text goes through the bundle and `Markdown.escape`.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.check.CheckStep
import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.ResultView
import app.brinerix.intellij.session.StyleView
import app.brinerix.intellij.session.TaskTab
import app.brinerix.intellij.session.TaskView
import app.brinerix.intellij.session.TestView
import app.brinerix.intellij.timed.Countdown
import app.brinerix.intellij.ui.BrinerixPalette
import app.brinerix.intellij.ui.StatusTone
import app.brinerix.intellij.ui.toolwindow.BrinerixPanel
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Renders the Brinerix task panel as HTML for JCEF.
 *
 *  - [page] is the document shell: `<head>` with the theme CSS, a `<body><div id="root">`,
 *    and the injected functions - `brinerix(arg)` to call Kotlin, `setBody`, `setTheme`
 *    and `setTimer` to update the DOM.
 *  - [body] is only the inner markup of `#root`; `setBody` replaces `#root.innerHTML`
 *    and keeps scroll and button focus while the view key stays the same.
 *
 * Buttons call `brinerix('action')` or `brinerix('action:argument')` from their onclick.
 * Data reaching the markup goes through [Markdown.escape].
 */
object TaskHtml {
    /**
     * Polish locale for `date` patterns and the perf ratio, so day and month names and the decimal
     * separator follow Polish rules whatever the system locale is; for example "%.1f".format(pl,
     * 1.5) gives "1,5".
     */
    private val pl = Locale.forLanguageTag("pl")

    // ---- page ----

    /**
     * Full document; [bridgeScript] is the host's injection that forms the body of
     * `brinerix(a)` and passes the argument to Kotlin. `setBody`, `setTheme` and
     * `setTimer` are defined here.
     */
    fun page(bodyHtml: String, bridgeScript: String): String = """
        <!doctype html><html><head><meta charset="utf-8"><style>${css()}</style>
        <script>function brinerix(a){ $bridgeScript }
        function setBody(h){ var r = document.getElementById('root'), o = r.querySelector('.jcef'), key = o && o.getAttribute('data-key');
          var b = r.querySelector('.t-body'), top = b ? b.scrollTop : 0, a = document.activeElement, f = null;
          if (a && a.tagName === 'BUTTON' && r.contains(a)) f = [a.className, a.getAttribute('onclick')];
          r.innerHTML = h;
          var n = r.querySelector('.jcef'); if (!key || !n || n.getAttribute('data-key') !== key) return;
          var nb = r.querySelector('.t-body'); if (nb) nb.scrollTop = top; if (!f) return;
          var bs = r.querySelectorAll('button');
          for (var i = 0; i < bs.length; i++) if (bs[i].className === f[0] && bs[i].getAttribute('onclick') === f[1]) { bs[i].focus(); break; } }
        function setTheme(v){ var r = document.documentElement.style; for (var k in v) r.setProperty(k, v[k]); }
        function setTimer(h){ var t = document.getElementById('timer'); if (!h) { if (t) t.remove(); return; }
          var d = document.createElement('div'); d.innerHTML = h; var n = d.firstElementChild;
          if (!t) { var j = document.querySelector('.jcef'); if (j) j.insertBefore(n, j.firstChild); return; }
          if (!t.querySelector('.tm-v') || !n.querySelector('.tm-v') || !!t.querySelector('.lnk') !== !!n.querySelector('.lnk')) { t.replaceWith(n); return; }
          t.className = n.className; t.querySelector('.tm-v').innerHTML = n.querySelector('.tm-v').innerHTML;
          t.querySelector('.tm-bar i').style.width = n.querySelector('.tm-bar i').style.width; }</script></head>
        <body><div id="root">$bodyHtml</div></body></html>
    """.trimIndent()

    /** Placeholder when no task is shown, with the optional countdown strip on top. */
    fun empty(timer: TimerView? = null): String {
        // No strip is emitted without a timer; `setTimer` can still insert one later as the first
        // child of `.jcef`.
        val clock = timer?.let { this.timer(it) }.orEmpty()
        // This `.jcef` has no `data-key`, so `setBody` neither restores scroll nor focus when it
        // replaces this placeholder or is replaced by it.
        return """<div class="jcef">$clock<div class="t-body"><p class="muted">${m("task.none")}</p></div></div>"""
    }

    /**
     * Countdown strip for a timed session (quiz or exam), with a finish link while
     * an exam is not yet handed in.
     */
    fun timer(t: TimerView): String {
        // Handed-in always gives the warn tone whatever time is left; otherwise NORMAL gives no
        // extra class, so the bar keeps its default `--ok` color. The tone strings match the
        // `.timer.warn` and `.timer.bad` CSS rules.
        val tone = when {
            t.handedIn -> "warn"
            else -> when (t.countdown.level) {
                Countdown.Level.NORMAL -> ""
                Countdown.Level.LAST_MINUTE -> "warn"
                Countdown.Level.LAST_30S, Countdown.Level.OVER -> "bad"
            }
        }
        // The label is escaped here because `timerLabel` returns raw bundle text, unlike `m`.
        val label = Markdown.escape(timerLabel(t.kind, t.handedIn))
        // Only an exam that is not yet handed in gets the finish link; quizzes never do. Clicking
        // it sends `exam-finish` to Kotlin through `brinerix`.
        val finish = if (t.kind == SessionKind.EXAM && !t.handedIn)
            """<button class="lnk" onclick="brinerix('exam-finish')">${m("exam.finish")}</button>""" else ""
        // The remaining time is hidden once handed in.
        val clock = if (t.handedIn) "" else """<b class="tm-v">${t.countdown.text}</b>"""
        // Locale.ROOT keeps a dot as the decimal separator, which CSS needs; the Polish locale
        // would write a comma and the width would be ignored. For example a fraction of 0.4567
        // gives "45.7".
        val width = String.format(Locale.ROOT, "%.1f", t.countdown.fraction * 100)
        // `setTimer` replaces the whole strip when the `.lnk` finish button appears or disappears,
        // or when either strip has no `.tm-v` time (handed in, with its own label); otherwise it
        // copies the class, the `.tm-v` text and the inner `i` width into the existing node. That
        // keeps the 1s width transition smooth instead of restarting it each tick.
        return """<div id="timer" class="timer $tone" role="timer"><div class="tm-row">${icon("clock")}<span>$label</span>$clock$finish</div><div class="tm-bar"><i style="width:$width%"></i></div></div>"""
    }

    /** Text of a session's timer label; handed-in state overrides the kind. */
    fun timerLabel(kind: SessionKind, handedIn: Boolean): String = BrinerixBundle.message(
        when {
            // Order matters: EXAM plus handed-in must be tested before plain EXAM; any kind other
            // than EXAM uses the quiz keys.
            kind == SessionKind.EXAM && handedIn -> "timer.exam.handed.in"
            kind == SessionKind.EXAM -> "timer.exam"
            // Reached only for non-exam kinds, so a handed-in quiz gets its own label.
            handedIn -> "timer.quiz.handed.in"
            else -> "timer.quiz"
        },
    )

    /** Exam state panel shown instead of the task view, with a start button when [canStart]. */
    fun exam(
        e: ExamDto,
        canStart: Boolean,
        timer: TimerView? = null,
    ): String {
        // The tone's `css` suffix becomes the `st-*` pill class, and the state text is escaped
        // when it is inserted.
        val (tone, state) = examState(e)
        // The start footer is left out entirely unless `canStart`; the button sends `exam-start`.
        val start = if (canStart) """<div class="t-foot"><div class="t-btns"><button class="btn pri" onclick="brinerix('exam-start')">${m("exam.start")}</button></div></div>""" else ""
        val clock = timer?.let { this.timer(it) }.orEmpty()
        // The empty `.t-body` still takes the flex space, so the start footer sits at the bottom
        // as in the task view. The pill shows the time limit in minutes, and there is no
        // `data-key` here.
        return """<div class="jcef">$clock<div class="t-head"><div class="t-crumb"><span>${m("timer.exam")}</span></div><h2 class="t-title">${Markdown.escape(e.title)}</h2><div class="t-meta"><span class="pill st-${tone.css}">${Markdown.escape(state)}</span><span class="pill">${m("exam.minutes", e.timeLimitMinutes)}</span></div></div><div class="t-body"></div>$start</div>"""
    }

    /** Tone + label for an exam: the final result once graded, else the open-state lifecycle. */
    fun examState(e: ExamDto): Pair<StatusTone, String> {
        // A result object may exist before grading, so its presence alone does not decide the
        // label.
        val r = e.result
        // A final result counts only once the exam was submitted/graded.
        val passed = r?.passed?.takeIf { e.status == ExamStatus.SUBMITTED || e.status == ExamStatus.GRADED }
        // `r != null` is already implied by `passed != null` but lets the compiler smart-cast `r`
        // for the points below.
        if (passed != null && r != null) {
            // For example, `passed` true with 7 of 10 points gives OK and "exam.passed" formatted
            // with 7 and 10.
            val tone = if (passed) StatusTone.OK else StatusTone.BAD
            val text = if (passed) "exam.passed" else "exam.failed"
            return tone to BrinerixBundle.message(text, r.points, r.maxPoints)
        }
        // Reached when there is no result, no `passed` value, or a status other than SUBMITTED or
        // GRADED. The `when` is exhaustive over ExamStatus, so a new status will not compile until
        // it is mapped here.
        return when (e.status) {
            // The not-started text comes from `BrinerixPanel.notStartedLabel`, so both views show
            // the same wording.
            ExamStatus.NOT_STARTED -> StatusTone.MUTED to BrinerixPanel.notStartedLabel(e)
            ExamStatus.IN_PROGRESS -> StatusTone.PEND to BrinerixBundle.message("exam.in.progress")
            ExamStatus.SUBMITTED -> StatusTone.WARN to BrinerixBundle.message("exam.submitted")
            ExamStatus.GRADED -> StatusTone.MUTED to BrinerixBundle.message("exam.graded")
            ExamStatus.NOT_SUBMITTED -> StatusTone.BAD to BrinerixBundle.message("exam.not.submitted")
            ExamStatus.UNKNOWN -> StatusTone.MUTED to BrinerixBundle.message("status.unknown")
        }
    }

    /**
     * Identifies the rendered document: one assignment on one shown tab. `setBody`
     * keeps scroll and focus only across re-renders with the same key.
     */
    fun viewKey(v: TaskView): String = "${v.task.assignmentId}:${shownTab(v).name}"

    /**
     * Assembles one task document in a fixed order: keyed wrapper, optional timer, header, tab
     * strip, scrollable body, then footer. The timer must be the first child of `.jcef`, which is
     * where `setTimer` inserts a new one. `.t-body` is the element whose `scrollTop` `setBody`
     * saves and restores.
     */
    fun body(
        v: TaskView,
        timer: TimerView? = null,
    ): String = buildString {
        // `setBody` reads this key before replacing `#root` and restores scroll and the focused
        // button only if the new markup has the same key. For example, switching from
        // "42:DESCRIPTION" to "42:RESULT" resets the scroll.
        append("""<div class="jcef" data-key="${Markdown.escape(viewKey(v))}">""")
        // The qualified call picks the member function, because the parameter `timer` has the same
        // name.
        if (timer != null) append(this@TaskHtml.timer(timer))
        append(head(v))
        append(tabs(v))
        append("""<div class="t-body">""")
        // A view error is shown at the top of any tab, with `role="alert"` so screen readers
        // announce it.
        v.error?.let { append("""<div class="note bad" role="alert">${Markdown.escape(it)}</div>""") }
        // `shownTab` rather than `v.tab`, so a stored HINTS tab renders the description while
        // hints are off.
        when (shownTab(v)) {
            TaskTab.DESCRIPTION -> append(description(v))
            TaskTab.RESULT -> append(result(v))
            TaskTab.NOTES -> append(notes(v))
            TaskTab.HINTS -> append(hints(v))
            TaskTab.ATTEMPTS -> append(attempts(v))
            TaskTab.INFO -> append(info())
        }
        // `.t-body` closes before the footer, so the buttons stay outside the scroll area.
        append("</div>")
        append(foot(v))
        // Closes `.jcef`, the flex column that gives `.t-body` the remaining height.
        append("</div>")
    }

    private fun head(v: TaskView): String {
        // The crumb is shown only when the lesson is known; its arguments are the lesson order and
        // title plus the task's position and the lesson's task count.
        val crumb = v.lesson?.let { m("task.crumb", it.order, it.title, v.indexInLesson, v.countInLesson) }.orEmpty()
        // The `st-*` class picks the pill colors from STATIC_CSS for the task status.
        val statusClass = "st-" + StatusTone.of(v.task.status).css
        val statusLabel = statusLabel(v.task.status)
        val updated = if (v.updated) """<span class="pill st-info">${m("task.updated")}</span>""" else ""
        // The due date is shown in the system time zone with a Polish pattern; `date` falls back
        // to the raw string if it cannot be parsed.
        val due = v.task.dueAt?.let { """<span class="pill">${icon("clock")}${m("task.due", date(it, "EEE d MMM"))}</span>""" }.orEmpty()
        // Notes and info are opened from header links, not the tab strip. The info link shows only
        // an icon, so `aria-label` and `title` carry its name.
        val links = headLink(v, TaskTab.NOTES, icon("note") + m("tab.notes")) +
            headLink(v, TaskTab.INFO, icon("info"), "aria-label=\"${m("tab.info")}\" title=\"${m("tab.info")}\"")
        return """<div class="t-head"><div class="t-crumb"><span>$crumb</span><span class="h-links">$links</span></div><h2 class="t-title">${
            Markdown.escape(v.task.title)}</h2>
            <div class="t-meta"><span class="pill $statusClass">$statusLabel</span><span class="pill lv">${m("task.level")} <b>${v.task.level}</b></span>
            <span class="pill">${m("task.points", v.task.points)}</span>$due$updated</div></div>"""
    }

    private fun tabs(v: TaskView): String {
        // The tab strip has only description, result, hints and attempts; notes and info are
        // opened from the header links.
        val description = tabButton(v, TaskTab.DESCRIPTION, m("tab.description"))
        val result = tabButton(v, TaskTab.RESULT, m("tab.result"))
        // The hints tab is left out when hints are off; a null `hints` or null counter gives no
        // badge.
        val hints = if (hintsOff(v)) "" else tabButton(v, TaskTab.HINTS, m("tab.hints"), v.hints?.counter)
        // The attempt count is always shown, even as "0".
        val attempts = tabButton(v, TaskTab.ATTEMPTS, m("tab.attempts"), v.attempts.size.toString())
        return """<div class="t-tabs" role="tablist">$description$result$hints$attempts</div>"""
    }

    /** Hints are off inside a session and when the hints are disabled. */
    fun hintsOff(v: TaskView): Boolean = v.inSession || (v.hints?.disabled ?: false)

    /**
     * The tab that is actually rendered and marked as selected: a stored [TaskView.tab]
     * of HINTS falls back to the description while [hintsOff].
     */
    private fun shownTab(v: TaskView): TaskTab = if (v.tab == TaskTab.HINTS && hintsOff(v)) TaskTab.DESCRIPTION else v.tab

    // ---- tab: description ----

    private fun description(v: TaskView): String {
        // No markdown yet means the task files are still being fetched, so a short placeholder is
        // returned early.
        val md = v.descriptionMarkdown
            ?: return """<p class="muted">${m("task.downloading.short")}</p>"""
        // The change note appears only for an updated task whose note is not blank.
        val note = if (v.updated && !v.task.changeNote.isNullOrBlank()) {
            """<div class="note" role="status">${icon("info")}<span><b>${m("task.updated")}:</b> ${Markdown.escape(v.task.changeNote)}</span></div>"""
        } else {
            ""
        }
        // The change note goes first, above the rendered description.
        return note + Markdown.toHtml(md)
    }

    // ---- tab: result ----

    private fun result(v: TaskView): String = buildString {
        // While a check runs, only the progress view is shown; stored results return once
        // `running` is null.
        val r = v.running
        if (r != null) {
            // Explicit width and height on the SVG make this spinner larger than the global
            // 1.231rem icon size.
            val spin = """<svg viewBox="0 0 16 16" class="spin" width="28" height="28">${symbol("spin")}</svg>"""
            // A full run shows its attempt number in the subtitle; a local run shows only the
            // local-check label.
            append(verdictBox("run", spin, m("run.title"), if (r.full) m("run.full", r.attempt) else m("run.local")))
            append("""<div class="running">""")
            // A full run lists compile, tests, perf (only when `r.perf`), style and send; a local
            // run lists only tests and style.
            val steps = if (r.full) {
                listOfNotNull(
                    CheckStep.COMPILE, CheckStep.TESTS,
                    if (r.perf) CheckStep.PERF else null,
                    CheckStep.STYLE, CheckStep.SEND,
                )
            } else {
                listOf(CheckStep.TESTS, CheckStep.STYLE)
            }
            // `indexOf` gives -1 for a step not in the list, such as COMPILE during a local run;
            // coercing it to 0 marks the first step as current. For example, a full run without
            // perf at STYLE gives steps COMPILE, TESTS, STYLE, SEND with pos 2: two done, STYLE
            // spinning, SEND pending.
            val pos = steps.indexOf(r.step).coerceAtLeast(0)
            steps.forEachIndexed { i, s ->
                val (cls, ic) = when {
                    i < pos -> "done" to """<svg viewBox="0 0 16 16" style="color:var(--ok)">${symbol("check")}</svg>"""
                    i == pos -> "now" to """<svg viewBox="0 0 16 16" class="spin">${symbol("spin")}</svg>"""
                    else -> "" to """<svg viewBox="0 0 16 16">${symbol("todo")}</svg>"""
                }
                // The label key comes from the enum name, for example TESTS gives "step.tests".
                append("""<div class="step $cls">$ic${m("step.${s.name.lowercase()}")}</div>""")
            }
            append("</div>")
        } else {
            // The queued note is shown above any results, not instead of them.
            if (v.queued) append("""<div class="note">${icon("clock")}${m("queued.short")}</div>""")
            val res = v.result
            val local = v.local
            // The local check is shown only when it is newer than the last submission.
            val sent = res?.submittedAt
            // An unparseable `submittedAt` counts as 0, so any local check then counts as newer.
            // For example, local at 1_000 ms against a submission parsed to 500 ms gives `late`
            // true.
            val late = local != null && (sent == null || local.atMillis > (parseMillis(sent) ?: 0L))
            if (local != null && late) {
                // A clean local run needs every test passed and at least one test: 5/5 is OK, 0/0
                // is BAD.
                val clean = local.passed == local.total && local.total > 0
                append(
                    verdictBox(
                        if (clean) StatusTone.OK.css else StatusTone.BAD.css,
                        """${local.passed}<small>/${local.total}</small>""",
                        m("local.title"),
                    ),
                )
                // Local failures and style findings use the same helpers as a submission, so both
                // look the same.
                append(failedTests(local.failed))
                append(style(local.style))
            }
            if (res != null) {
                // The section heading is added only when a local check is shown above, to separate
                // it from the submission.
                if (late) append("<div class=\"sec\">${m("result.last.submission")}</div>")
                // The submission is shown even when a newer local check is shown above it.
                append(resultView(res, v))
            }
            // The "no result" text appears only when there is nothing else, not even a queued
            // note.
            if (local == null && res == null && !v.queued) append("<p class=\"muted\">${m("result.none")}</p>")
        }
    }

    private fun resultView(r: ResultView, v: TaskView): String = buildString {
        // The box tone comes from the verdict, and the score is always out of 100.
        append(
            verdictBox(
                StatusTone.of(r.verdict).css,
                """${r.score}<small>/100</small>""",
                Markdown.escape(CourseSession.verdictText(r.verdict)),
            ),
        )
        // Weights come from the manifest; when the manifest or a weight is missing, that part
        // shows no weight tag.
        val w = v.manifest?.weights
        append("""<div class="parts">""")
        // Tests are OK only when no failed tests are listed, whatever the counts say.
        append(
            part(
                if (r.failed.isEmpty()) "ok" else "bad", "flask", m("part.tests"),
                m("part.tests.value", r.testsPassed, r.testsTotal), w?.tests,
            ),
        )
        // The perf row is hidden only when its weight is explicitly 0 or less; with no manifest
        // the default 1 keeps it. For example, weights.perf = 0 removes the row.
        if ((w?.perf ?: 1) > 0) {
            // The ratio has one decimal in Polish format, for example 1.5 gives "1,5"; a null
            // ratio shows the "none" text.
            val value = r.perfRatio?.let { m("part.perf.value", "%.1f".format(pl, it)) } ?: m("part.perf.none")
            // `perfOk` has three states; null uses the muted `--tx3` color because there is no
            // verdict to show.
            val color = when (r.perfOk) {
                true -> "ok"
                false -> "warn"
                null -> "tx3"
            }
            append(part(color, "gauge", m("part.perf"), value, w?.perf))
        }
        // Unparsed style output, no findings and a finding count each get their own text; the
        // count is formatted by the bundle.
        val style = when {
            !r.style.parsed -> m("part.style.none")
            r.style.findings.isEmpty() -> m("part.style.clean")
            else -> m("part.style.count", r.style.findings.size)
        }
        // Unparsed style output is marked warn, like style output that has findings.
        val styleClean = r.style.parsed && r.style.findings.isEmpty()
        append(part(if (styleClean) "ok" else "warn", "style", m("part.style"), style, w?.style))
        append("</div>")
        // A blank teacher comment is skipped, so no empty section heading appears.
        if (!r.teacherComment.isNullOrBlank()) {
            append("<div class=\"sec\">${m("result.teacher")}</div><p>${Markdown.escape(r.teacherComment)}</p>")
        }
        // Failing tests and style findings follow the parts grid, using the same helpers as the
        // local check.
        append(failedTests(r.failed))
        append(style(r.style))
        // Passing test names are joined into one escaped line after a heading with their count.
        if (r.passedNames.isNotEmpty()) {
            append(
                "<div class=\"sec\">${m("result.passing")} <span class=\"muted\">${r.passedNames.size}</span></div>",
            )
            append(
                "<div class=\"ok-list\"><svg viewBox=\"0 0 16 16\">${symbol("check")}</svg>" +
                    "${Markdown.escape(r.passedNames.joinToString(", "))}</div>",
            )
        }
    }

    /**
     * Returns an empty string for no failures, so callers can append it unconditionally.
     */
    private fun failedTests(failed: List<TestView>) = buildString {
        if (failed.isNotEmpty()) {
            append("<div class=\"sec\">${m("result.failing")} <span class=\"muted\">${failed.size}</span></div>")
            failed.forEach { t ->
                append(
                    "<div class=\"test\"><div class=\"test-h\"><svg viewBox=\"0 0 16 16\" style=\"color:var(--bad)\">${symbol("x")}</svg>${
                        Markdown.escape(t.name)
                    }",
                )
                // Hidden tests get a badge and, below, their message is withheld.
                if (t.hidden) {
                    append("""<span class="hid"><svg viewBox="0 0 16 16">${symbol("eye-off")}</svg>${m("result.hidden")}</span>""")
                }
                append("</div>")
                val diff = buildString {
                    // A hidden test shows its description but not its message.
                    t.description?.let { append("<dt>${m("result.description")}</dt><dd class=\"sans\">${Markdown.escape(it)}</dd>") }
                    // A visible test's message is shown as `.got`, colored with `--bad`.
                    if (!t.hidden && t.message != null) append("<dt>${m("result.message")}</dt><dd class=\"got\">${Markdown.escape(t.message)}</dd>")
                }
                // The `dl` is left out when it would be empty, so no empty bordered block appears
                // under the header.
                if (diff.isNotEmpty()) append("<dl class=\"diff\">$diff</dl>")
                append("</div>")
            }
        }
    }

    /**
     * Findings are listed only when style output was parsed and has at least one finding;
     * otherwise this returns an empty string.
     */
    private fun style(s: StyleView) = buildString {
        if (s.parsed && s.findings.isNotEmpty()) {
            append("<div class=\"sec\">${m("result.style")} <span class=\"muted\">${s.findings.size}</span></div>")
            s.findings.forEach { f ->
                val base = f.file.substringAfterLast('/')
                append(
                    "<div class=\"q\"><svg viewBox=\"0 0 16 16\" style=\"color:var(--warn)\">${symbol("warn")}</svg><div>${
                        Markdown.escape(f.message)
                    } ",
                )
                // Sends `finding:<line>:<path>`, for example "finding:12:src/main/A.kt".
                // Apostrophes are removed from the path before escaping because it sits inside a
                // single-quoted JS string, and `return false` keeps the "#" link from navigating.
                append(
                    "<a href=\"#\" onclick=\"brinerix('finding:${f.line}:${
                        Markdown.escape(
                            f.file.replace(
                                "'",
                                "",
                            ),
                        )
                    }');return false;\">${Markdown.escape(base)}:${f.line}</a>",
                )
                // The rule name is shown in smaller muted text under the message.
                append("<div class=\"tool\">${Markdown.escape(f.rule)}</div></div></div>")
            }
        }
    }

    // ---- tab: attempts ----

    private fun attempts(v: TaskView) = buildString {
        // An empty list shows a placeholder instead of an empty `ul`.
        if (v.attempts.isEmpty()) append("<p class=\"muted\">${m("attempts.none")}</p>") else {
            append("<ul class=\"rows\">")
            v.attempts.forEach { a ->
                val open = v.attemptCode?.submissionId == a.submissionId
                // Clicking sends `attempt:<submissionId>`; `aria-expanded` tells assistive tech
                // whether this row's code is shown.
                append("<li><button class=\"task-li\" aria-expanded=\"$open\" onclick=\"brinerix('attempt:${Markdown.escape(a.submissionId)}')\">")
                append(
                    statusIcon(
                        verdictIcon(a.verdict),
                        StatusTone.of(a.verdict),
                        CourseSession.verdictText(a.verdict),
                    ),
                )
                // The row shows the attempt number, a local "d MMM, HH:mm" date and the verdict
                // text.
                append("<span>${m("attempts.row", a.attempt, date(a.submittedAt, "d MMM, HH:mm"), CourseSession.verdictText(a.verdict))}</span>")
                append("""<span class="new pill">${a.score}/100</span></button>""")
                // The code panel is placed inside the `li`, after the button, so it appears under
                // its own row.
                if (open) append(attemptCode(v))
                append("</li>")
            }
            append("</ul>")
        }
    }

    /**
     * A null `attemptCode` gives an empty string, so nothing is expanded.
     */
    private fun attemptCode(v: TaskView) = buildString {
        v.attemptCode?.let { code ->
            append("""<div class="code">""")
            // Loading is checked first, so an empty file list means "no code" only after loading
            // has finished.
            if (code.loading) {
                append("<p class=\"muted\">${m("attempts.code.loading")}</p>")
            } else if (code.files.isEmpty()) {
                append("<p class=\"muted\">${m("attempts.code.none")}</p>")
            } else {
                // Files are sorted by module path, falling back to path, so the order is the same
                // on every render.
                code.files.sortedBy { it.modulePath ?: it.path }.forEach { file ->
                    val path = (file.modulePath ?: file.path).removePrefix("src/main/")
                    // A skipped file shows a message instead of its content, and the `pre` keeps
                    // its layout.
                    val text = if (file.skipped) m("attempts.code.skipped") else Markdown.escape(file.content)
                    append("<div class=\"file-h\">${Markdown.escape(path)}</div><pre class=\"io\">$text</pre>")
                }
            }
            // Restore is enabled only when files exist and no check is running. The buttons are
            // still drawn while loading, but disabled.
            val canRestore = code.files.isNotEmpty() && v.running == null
            val disabled = if (canRestore) "" else "disabled"
            append("<div class=\"t-btns\">")
            // Sends `tab:RESULT`, the same action the tab strip uses.
            append("""<button class="btn" onclick="brinerix('tab:RESULT')">${m("attempts.result")}</button>""")
            append("""<button class="btn" $disabled onclick="brinerix('attempt-restore')">${m("attempts.restore")}</button>""")
            append("</div></div>")
        }
    }

    /**
     * NEEDS_FIX and FAILED share the "fix" icon; the tone and the hidden label still tell them
     * apart.
     */
    private fun verdictIcon(verdict: Verdict): String = when (verdict) {
        Verdict.PASSED -> "done"
        Verdict.NEEDS_FIX, Verdict.FAILED -> "fix"
        Verdict.IN_REVIEW -> "rev"
    }

    // ---- tab: notes ----

    private fun notes(v: TaskView) = buildString {
        // Notes count as loaded only when `loading` is false; a null `notes` or one still loading
        // shows the loading text.
        when {
            v.notes?.loading == false -> {
                // Notes that have loaded with no markdown show an empty state with an icon.
                val md = v.notes?.markdown
                if (md != null) append(Markdown.toHtml(md))
                    else append("""<div class="empty">${icon("note")}<p class="muted">${m("notes.none")}</p></div>""")
            }
            else -> append("<p class=\"muted\">${m("notes.loading")}</p>")
        }
        // Other tasks of the same lesson, for navigation.
        if (v.lessonTasks.isNotEmpty()) {
            // The lesson task list follows the notes and uses the same row style as attempts.
            append("<h4>${m("notes.lesson.tasks")}</h4>")
            append("<ul class=\"rows\">")
            v.lessonTasks.forEach { t ->
                val ic = when (t.status) {
                    TaskStatus.PASSED -> "done"
                    TaskStatus.EXCUSED -> "excused"
                    TaskStatus.NEEDS_FIX, TaskStatus.FAILED -> "fix"
                    TaskStatus.IN_REVIEW -> "rev"
                    TaskStatus.IN_PROGRESS -> "progress"
                    TaskStatus.TODO, TaskStatus.UNKNOWN -> "todo"
                }
                // The current task is marked with `aria-current` and a pill but stays clickable;
                // every row sends `task:<assignmentId>`.
                val itemCurrent = t.assignmentId == v.task.assignmentId
                append(
                    "<li><button class=\"task-li\" ${if (itemCurrent) "aria-current=\"true\"" else ""} " +
                        "onclick=\"brinerix('task:${Markdown.escape(t.assignmentId)}')\">",
                )
                // Each icon is paired with a hidden status label for screen readers, followed by
                // the escaped title.
                append(statusIcon(ic, StatusTone.of(t.status), statusLabel(t.status)) + "<span>${Markdown.escape(t.title)}</span>")
                if (itemCurrent) append("<span class=\"new pill\">${m("notes.current")}</span>")
                append("</button></li>")
            }
            append("</ul>")
        }
    }

    // ---- tab: hints ----

    fun hints(v: TaskView): String = buildString {
        // Returns an empty string when hints are off, even if this is called directly.
        val h = v.hints
        if (hintsOff(v)) return@buildString
        // A null `hints` while a session is active means they have not arrived yet.
        if (h == null) {
            append("<p class=\"muted\">${m("hints.loading")}</p>")
            return@buildString
        }
        // Zero total hints shows the "none" text; unlocked hints are still listed after it.
        if (h.total == 0) append("<p class=\"muted\">${m("hints.none")}</p>")
        h.unlocked.forEach { hint ->
            append("<div class=\"hint\"><div class=\"hint-n\">${m("hints.number", hint.index)}</div>${Markdown.toHtml(hint.text)}</div>")
        }
        // The reveal button appears only while more hints remain and is disabled when revealing is
        // not allowed now; it sends `hint-reveal`.
        if (h.moreToCome) {
            val disabled = if (h.canReveal) "" else "disabled"
            append("""<button class="btn" $disabled onclick="brinerix('hint-reveal')">${icon("bulb")}${m("hints.reveal")}</button>""")
        }
    }

    /**
     * Builds the info tab from a single bundle string instead of markup, so the translation holds
     * no HTML.
     */
    private fun info(): String {
        // Paragraphs are separated by "\n\n"; lines starting with "• " become list items.
        val text = BrinerixBundle.message("info.text")
        // For example "Intro\n• a\n• b\n\nEnd" gives a paragraph "Intro", a two-item list, then a
        // paragraph "End".
        return "<h4>${m("info.title")}</h4>" + text.split("\n\n").joinToString("") { para ->
            val lines = para.split("\n")
            val steps = lines.filter { it.startsWith("• ") }
            // Non-bullet lines in one paragraph are joined with spaces, and that lead always comes
            // before the list, whatever order the lines had.
            val lead = lines.filterNot { it.startsWith("• ") }.joinToString(" ")
            (if (lead.isBlank()) "" else "<p>${Markdown.escape(lead)}</p>") +
                (if (steps.isEmpty()) "" else steps.joinToString("", "<ul>", "</ul>") {
                    "<li>${Markdown.escape(it.removePrefix("• "))}</li>"
                })
        }
    }

    // ---- footer ----

    private fun foot(v: TaskView): String {
        val local = v.local
        val r = v.result
        // Priority: nothing while running, then queued, then the local check, then the last
        // submission. Here a local check wins over the submission whichever is newer.
        val last = when {
            v.running != null -> ""
            v.queued -> icon("clock") + m("queued.short")
            local != null -> """<svg viewBox="0 0 16 16" style="color:var(--ok)">${symbol("check")}</svg>${m(
                    "foot.local",
                    local.passed,
                    local.total,
                    ago(local.atMillis),
                )}"""
            // A null `submittedAt` becomes "", which `date` cannot parse and returns unchanged, so
            // no time is shown.
            r != null -> icon("clock") + m("foot.attempt", r.attempt, date(r.submittedAt ?: "", "HH:mm"))
            else -> ""
        }
        // Both buttons are disabled together while a check runs, while the view is busy, or before
        // the task is downloaded.
        val disabled = if (v.running != null || v.busy || !v.downloaded) "disabled" else ""
        // The first-submit label is used only when the task has no attempts and no result is
        // loaded.
        val submit = if (v.task.attempts <= 0 && r == null) m("action.submit") else m("action.submit.again")
        return """<div class="t-foot">${if (last.isNotEmpty()) """<div class="t-last">$last</div>""" else ""}<div class="t-btns">
            <button class="btn" $disabled onclick="brinerix('check')"><svg viewBox="0 0 16 16">${symbol("flask")}</svg>${m("action.check.local")}</button>
            <button class="btn pri" $disabled onclick="brinerix('submit')"><svg viewBox="0 0 16 16">${symbol("upload")}</svg>$submit</button></div></div>"""
    }

    // ---- shared view bits ----

    private fun verdictBox(cls: String, score: String, title: String, sub: String? = null): String {
        // `title` and `sub` are inserted as given, so callers pass escaped text; `score` is markup
        // with a `small` suffix.
        val s = if (sub != null) """<div class="vs">$sub</div>""" else ""
        return """<div class="verdict $cls"><div class="score">$score</div><div class="vt">$title</div>$s</div>"""
    }

    /**
     * `color` names a CSS variable, for example "ok" gives `var(--ok)`; the weight tag is left out
     * when the weight is null.
     */
    private fun part(color: String, ic: String, label: String, value: String, weight: Int?): String {
        val w = if (weight != null) """<span class="pw">${m("part.weight", weight)}</span>""" else ""
        return """<div class="part"><svg viewBox="0 0 16 16" style="color:var(--$color)">${symbol(ic)}</svg><span>$label</span><span class="pv">$value$w</span></div>"""
    }

    /** Decorative inline icon; its paths use currentColor, so CSS sets the color. */
    private fun icon(name: String): String = """<svg viewBox="0 0 16 16" aria-hidden="true">${symbol(name)}</svg>"""

    /**
     * Status glyph with a readable fallback: the icon stays decorative, while a
     * visually hidden label carries the same state to screen readers.
     */
    private fun statusIcon(name: String, tone: StatusTone, label: String): String = """<svg viewBox="0 0 16 16" class="tone-${tone.css}" aria-hidden="true">${symbol(
            name,
        )}</svg><span class="sr">${Markdown.escape(label)}</span>"""

    /**
     * Exhaustive over TaskStatus, so a new status will not compile until it has a label; the
     * result is already escaped by `m`.
     */
    fun statusLabel(status: TaskStatus): String = when (status) {
        TaskStatus.PASSED -> m("status.passed")
        TaskStatus.EXCUSED -> m("status.excused")
        TaskStatus.NEEDS_FIX -> m("status.fix")
        TaskStatus.FAILED -> m("status.failed")
        TaskStatus.IN_REVIEW -> m("status.review")
        TaskStatus.IN_PROGRESS -> m("status.progress")
        TaskStatus.TODO -> m("status.todo")
        TaskStatus.UNKNOWN -> m("status.unknown")
    }

    /**
     * Converts the parsed moment to the system time zone and formats it with Polish names. On any
     * parse or format failure the input string is returned unchanged, so "" stays "".
     */
    private fun date(iso: String, pattern: String): String = runCatching {
        ZonedDateTime.parse(iso).withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, pl))
    }.getOrDefault(iso)

    /** Epoch ms of an ISO-8601 moment; null when the value is unparseable. */
    private fun parseMillis(iso: String): Long? = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    /**
     * Integer division gives whole minutes, for example 150_000 ms ago gives 2. Anything under a
     * minute, including a time in the future, shows "now".
     */
    private fun ago(millis: Long): String {
        val mins = (System.currentTimeMillis() - millis) / 60_000
        return if (mins < 1) BrinerixBundle.message("time.now") else BrinerixBundle.message("time.minutes.ago", mins)
    }

    // Inner SVG markup of a named icon; empty for an unknown name.
    private fun symbol(name: String): String {
        // Returns only the inner shapes; callers supply the `svg` element with its own class,
        // style or size.
        val body = when (name) {
            "spin" -> """<path d="M8 2.5a5.5 5.5 0 1 1-5.5 5.5" fill="none" stroke="currentColor" stroke-width="1.5" stroke-linecap="round"/>"""
            "todo" -> """<circle cx="8" cy="8" r="5.5" fill="none" stroke="currentColor" stroke-width="1.4" opacity=".55"/>"""
            "done" -> """<circle cx="8" cy="8" r="6.2" fill="currentColor"/><path d="M5.2 8.2l1.9 1.9 3.8-4" fill="none" style="stroke:var(--tw)" stroke-width="1.6" stroke-linecap="round" stroke-linejoin="round"/>"""
            "excused" -> """<circle cx="8" cy="8" r="5.5" fill="none" stroke="currentColor" stroke-width="1.4"/><path d="M5.3 8h5.4" stroke="currentColor" stroke-width="1.6" stroke-linecap="round"/>"""
            "fix" -> """<circle cx="8" cy="8" r="6.2" fill="currentColor"/><path d="M5.8 5.8l4.4 4.4M10.2 5.8l-4.4 4.4" style="stroke:var(--tw)" stroke-width="1.6" stroke-linecap="round"/>"""
            "rev" -> """<circle cx="8" cy="8" r="6.2" fill="currentColor"/><path d="M8 4.8V8l2.1 1.4" fill="none" style="stroke:var(--tw)" stroke-width="1.6" stroke-linecap="round" stroke-linejoin="round"/>"""
            "progress" -> """<circle cx="8" cy="8" r="5.5" fill="none" stroke="currentColor" stroke-width="1.4"/><path d="M8 2.5a5.5 5.5 0 0 1 0 11z" fill="currentColor"/>"""
            "x" -> """<path d="M4.5 4.5l7 7M11.5 4.5l-7 7" stroke="currentColor" stroke-width="1.6" stroke-linecap="round"/>"""
            "warn" -> """<path d="M8 2.5l6 10.5H2z" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linejoin="round"/><path d="M8 6.5v3M8 11.2v.3" stroke="currentColor" stroke-width="1.4" stroke-linecap="round"/>"""
            "check" -> """<path d="M3.5 8.5l3 3 6-6.5" fill="none" stroke="currentColor" stroke-width="1.6" stroke-linecap="round" stroke-linejoin="round"/>"""
            "eye-off" -> """<path d="M2 8s2.2-4 6-4 6 4 6 4-2.2 4-6 4-6-4-6-4z" fill="none" stroke="currentColor" stroke-width="1.2"/><path d="M3 13L13 3" stroke="currentColor" stroke-width="1.2" stroke-linecap="round"/>"""
            "clock" -> """<circle cx="8" cy="8" r="5.5" fill="none" stroke="currentColor" stroke-width="1.3"/><path d="M8 5v3l2 1.3" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linecap="round"/>"""
            "upload" -> """<path d="M8 11V3.5M5 6.5l3-3 3 3M3 12.5h10" fill="none" stroke="currentColor" stroke-width="1.5" stroke-linecap="round" stroke-linejoin="round"/>"""
            "flask" -> """<path d="M6 2.5h4M6.8 2.5v4L3.5 12.3A1 1 0 0 0 4.4 13.8h7.2a1 1 0 0 0 .9-1.5L9.2 6.5v-4" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linejoin="round"/>"""
            "gauge" -> """<path d="M2.8 11.5a5.5 5.5 0 1 1 10.4 0" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linecap="round"/><path d="M8 10l2.5-3.5" stroke="currentColor" stroke-width="1.4" stroke-linecap="round"/>"""
            "style" -> """<path d="M5.5 4L2.5 8l3 4M10.5 4l3 4-3 4" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linecap="round" stroke-linejoin="round"/>"""
            "info" -> """<circle cx="8" cy="8" r="5.8" fill="none" stroke="currentColor" stroke-width="1.3"/><path d="M8 7.2v3.8M8 5v.2" stroke="currentColor" stroke-width="1.5" stroke-linecap="round"/>"""
            "bulb" -> """<path d="M5.5 10.5a4 4 0 1 1 5 0V12h-5z" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linejoin="round"/><path d="M6.2 14h3.6" stroke="currentColor" stroke-width="1.3" stroke-linecap="round"/>"""
            "note" -> """<path d="M4 2.5h6l2.5 2.5v8.5H4z" fill="none" stroke="currentColor" stroke-width="1.3" stroke-linejoin="round"/><path d="M6 7.5h4.5M6 10h4.5" stroke="currentColor" stroke-width="1.2" stroke-linecap="round"/>"""
            else -> ""
        }
        // Removes a wrapping 16×16 `svg` root if there is one, so callers can always wrap the
        // result in their own root.
        return body.stripSvgRoot()
    }

    /**
     * Only an exact prefix and suffix are removed; a root with other attributes is left in place.
     */
    private fun String.stripSvgRoot(): String = removePrefix("<svg viewBox=\"0 0 16 16\">").removeSuffix("</svg>")

    // ---- theme ----

    private fun hex(c: Color): String = "#" + ColorUtil.toHex(c)

    /**
     * CSS variables from the current IDE theme and editor scheme, followed by the
     * Brinerix palette and, in high contrast, the primary button colors.
     */
    fun themeVars(): Map<String, String> {
        // Brightness chooses the light or dark palette set added below.
        val isDark = !JBColor.isBright()
        val scheme = EditorColorsManager.getInstance().globalScheme
        val bg = UIUtil.getPanelBackground()
        val fg = UIUtil.getLabelForeground()
        val border = JBUI.CurrentTheme.ToolWindow.borderColor()
        val uiFont = UIUtil.getLabelFont()
        // A linked map keeps insertion order, so `css` is written in the same order every time.
        // Later `+=` entries with the same key replace the value but keep its position. `--fs` is
        // in px and the CSS uses rem, so with a 13px label font the 1.231rem icons come out at
        // about 16px.
        val vars = linkedMapOf(
            "--tw" to hex(bg),
            "--ed" to hex(scheme.defaultBackground),
            "--code-bg" to hex(scheme.defaultBackground),
            "--tx" to hex(fg),
            "--tx2" to hex(ColorUtil.mix(fg, bg, 0.25)),
            "--tx3" to hex(UIUtil.getContextHelpForeground()),
            "--bd" to hex(border),
            "--bd-soft" to hex(ColorUtil.mix(border, bg, 0.5)),
            "--chip" to hex(JBUI.CurrentTheme.ActionButton.hoverBackground()),
            "--hov" to hex(JBUI.CurrentTheme.ActionButton.hoverBackground()),
            "--field" to hex(UIUtil.getTextFieldBackground()),
            "--field-bd" to hex(JBColor.border()),
            "--fs" to "${uiFont.size}px",
            "--font" to "'${cssName(uiFont.family)}',system-ui,sans-serif",
            "--mono" to "'${cssName(scheme.editorFontName)}',monospace",
        )
        // Adds the Brinerix palette variables for the current brightness after the IDE-derived ones.
        vars += BrinerixPalette.cssVars(isDark)
        // Added last, so in high contrast `--lime` and `--lime-ink` replace any palette values.
        vars += primaryVars()
        return vars
    }

    /** Only high contrast replaces the lime primary button colors with the palette's. */
    private fun primaryVars(): Map<String, String> = if (!BrinerixPalette.highContrast()) {
        emptyMap()
    } else {
        mapOf(
            "--lime" to hex(BrinerixPalette.primaryBackground()),
            "--lime-ink" to hex(BrinerixPalette.primaryForeground()),
        )
    }

    // Drops characters that could break out of the quoted CSS font name.
    private fun cssName(v: String) = v.filter { it != '\'' && it != '\\' && it != '<' && it != ';' && it != '}' }

    /** Pushes [themeVars] into the live document (no reload on theme switch). */
    fun themeScript(): String {
        // Each value becomes a JSON string and `setTheme` sets it on the root style, so a theme
        // switch keeps the page, its scroll and its focus.
        val json = JsonObject(themeVars().mapValues { (_, value) -> JsonPrimitive(value) })
        return "setTheme($json);"
    }

    /** The panel CSS: [themeVars] as `:root` custom properties, then the static rules. */
    fun css(): String = ":root{" + themeVars().entries.joinToString(";") { it.key + ":" + it.value } +
        "}" + "html{font-size:var(--fs)}html,body{margin:0;height:100%;background:var(--tw);color:var(--tx);font:var(--fs)/1.45 var(--font);-webkit-font-smoothing:antialiased}#root{height:100%} code,.io,.diff{font-family:var(--mono)}" + STATIC_CSS

    /**
     * `aria-pressed` compares the stored `v.tab` directly, since NOTES and INFO are never swapped
     * by `shownTab`.
     */
    private fun headLink(v: TaskView, t: TaskTab, content: String, extra: String = ""): String =
        "<button class=\"h-lnk\" aria-pressed=\"${v.tab == t}\" $extra onclick=\"brinerix('tab:${t.name}')\">$content</button>"

    /**
     * Selection uses `shownTab`, so while hints are off a stored HINTS tab marks DESCRIPTION as
     * selected.
     */
    private fun tabButton(view: TaskView, tab: TaskTab, label: String, count: String? = null, extra: String = ""): String {
        val selected = shownTab(view) == tab
        val badge = if (count != null) """<span class="n">$count</span>""" else ""
        return """<button class="t-tab" role="tab" aria-selected="$selected" $extra onclick="brinerix('tab:${tab.name}')">$label$badge</button>"""
    }

    /**
     * The bundle fills in the arguments first and the whole result is escaped, so argument values
     * are escaped as well.
     */
    private fun m(key: String, vararg args: Any?) = Markdown.escape(BrinerixBundle.message(key, *args))

    /**
     * Newlines are removed so the rules form one line after the `:root` variables. Sizes are in
     * rem, so they follow the `--fs` font size, and reduced-motion turns off the spinner and the
     * bar transition.
     */
    private val STATIC_CSS = """
        svg{width:1.231rem;height:1.231rem}
        .jcef{height:100%;display:flex;flex-direction:column;background:var(--tw)}
        .t-head{padding:14px 18px 0}.t-crumb{color:var(--tx3);font-size:.923rem}
        .t-title{margin:3px 0 8px;font-weight:600;font-size:1.308rem;line-height:1.3;letter-spacing:-.01em;color:var(--tx)}
        .t-meta{display:flex;flex-wrap:wrap;gap:6px;margin-bottom:12px}
        .pill{display:inline-flex;align-items:center;gap:5px;height:1.692rem;padding:0 8px;border-radius:5px;background:var(--chip);color:var(--tx2);font-size:.923rem;font-variant-numeric:tabular-nums}
        .pill svg{width:.923rem;height:.923rem}.pill.lv b{color:var(--tx);font-weight:600}
        .pill.st-info{background:var(--info-bg);color:var(--info)}.pill.st-bad{background:var(--bad-bg);color:var(--bad)}
        .pill.st-ok{background:var(--ok-bg);color:var(--ok)}.pill.st-warn{background:var(--warn-bg);color:var(--warn)}
        .pill.st-muted{background:var(--chip);color:var(--tx2)}.pill.st-pend{background:var(--pend-bg);color:var(--pend)}
        .sr{position:absolute;width:1px;height:1px;padding:0;margin:-1px;overflow:hidden;clip:rect(0,0,0,0);white-space:nowrap;border:0}
        .t-crumb{display:flex;align-items:center;gap:8px}.h-links{margin-left:auto;display:flex;gap:2px;flex:none}
        .h-lnk{display:inline-flex;align-items:center;gap:4px;border:0;background:transparent;color:var(--tx3);font:inherit;font-size:.923rem;padding:2px 6px;border-radius:4px;cursor:pointer}
        .h-lnk:hover{color:var(--tx);background:var(--hov)}.h-lnk[aria-pressed="true"]{color:var(--tx);background:var(--chip)}.h-lnk svg{width:1rem;height:1rem}
        .t-tabs{display:flex;gap:2px;padding:0 12px;border-bottom:1px solid var(--bd);overflow-x:auto;scrollbar-width:thin}
        .t-tab svg{width:1.077rem;height:1.077rem;vertical-align:-2px}
        :focus-visible{outline:2px solid var(--accent-line);outline-offset:1px;border-radius:4px}
        .t-tab{border:0;background:transparent;padding:7px 8px 8px;color:var(--tx3);font:inherit;font-weight:500;cursor:pointer;border-bottom:2px solid transparent;margin-bottom:-1px;white-space:nowrap}
        .t-tab:hover{color:var(--tx)}.t-tab[aria-selected="true"]{color:var(--tx);border-bottom-color:var(--accent-line)}
        .t-tab .n{color:var(--tx3);font-variant-numeric:tabular-nums;margin-left:3px}
        .t-body{flex:1;min-height:0;overflow:auto;padding:14px 18px 18px;color:var(--tx)}
        .t-body p{margin:0 0 10px;max-width:68ch}.t-body h4{margin:16px 0 6px;font-weight:600;font-size:1rem}
        .t-body ul,.t-body ol{margin:0 0 10px;padding-left:18px}.t-body li{margin:3px 0}
        .t-body code{font-size:.962rem;background:var(--chip);padding:1px 5px;border-radius:4px}
        .io{margin:0 0 12px;font-size:.962rem;line-height:1.5;background:var(--code-bg);border:1px solid var(--bd-soft);border-radius:6px;padding:10px 12px;white-space:pre-wrap}
        .muted{color:var(--tx3)}
        .note{display:flex;gap:6px;align-items:center;padding:8px 10px;border-radius:6px;background:var(--info-bg);color:var(--info);margin-bottom:12px}
        .note.bad{background:var(--bad-bg);color:var(--bad)}
        .t-foot{flex:none;border-top:1px solid var(--bd);padding:10px 18px 12px;display:flex;flex-direction:column;gap:8px;background:var(--tw)}
        .t-last{display:flex;align-items:center;gap:6px;font-size:.923rem;color:var(--tx2)}.t-last svg{width:1.077rem;height:1.077rem}
        .t-btns{display:flex;gap:8px}
        .btn{height:2.308rem;padding:0 14px;border-radius:6px;border:1px solid var(--field-bd);background:var(--field);color:var(--tx);font:inherit;font-weight:500;cursor:pointer;display:inline-flex;align-items:center;gap:6px}
        .btn:hover{background:var(--hov)}.btn svg{width:1.077rem;height:1.077rem}.btn[disabled]{opacity:.5;cursor:default}
        .btn.pri{background:var(--lime);border-color:transparent;color:var(--lime-ink);font-weight:600;margin-left:auto}
        .verdict{border-radius:10px;padding:14px;margin-bottom:14px;display:grid;grid-template-columns:auto 1fr;gap:4px 14px;align-items:center}
        .verdict.bad{background:var(--bad-bg)}.verdict.ok{background:var(--ok-bg)}.verdict.warn{background:var(--warn-bg)}.verdict.run{background:var(--chip)}
        .score{grid-row:span 2;font-weight:600;font-size:2.308rem;line-height:1;letter-spacing:-.02em;font-variant-numeric:tabular-nums;min-width:62px}
        .score small{font-size:1rem;font-weight:500;letter-spacing:0}
        .verdict.bad .score,.verdict.bad .vt{color:var(--bad)}.verdict.ok .score,.verdict.ok .vt{color:var(--ok)}.verdict.warn .score,.verdict.warn .vt{color:var(--warn)}
        .vt{font-weight:600;font-size:1.077rem}.vs{color:var(--tx2);font-size:.962rem}
        .parts{display:grid;grid-template-columns:1fr;gap:2px;margin-bottom:14px}
        .part{display:grid;grid-template-columns:18px 1fr auto;gap:8px;align-items:center;padding:7px 4px;border-bottom:1px solid var(--bd-soft)}
        .part:last-child{border-bottom:0}.part .pv{font-variant-numeric:tabular-nums;color:var(--tx2);font-size:.962rem}.part .pw{color:var(--tx3);font-size:.885rem;margin-left:6px}
        .sec{font-weight:600;margin:14px 0 6px;display:flex;align-items:center;gap:6px}.sec .muted{font-weight:400}
        .test{border:1px solid var(--bd);border-radius:8px;margin-bottom:8px;overflow:hidden}
        .test-h{display:flex;align-items:center;gap:8px;padding:8px 10px;font-weight:500}.test-h svg{flex:none}
        .test-h .hid{margin-left:auto;font-size:.846rem;color:var(--tx3);display:flex;align-items:center;gap:4px}.test-h .hid svg{width:.923rem;height:.923rem}
        .diff{margin:0;display:grid;grid-template-columns:auto 1fr;gap:2px 12px;padding:8px 10px 10px 34px;font-size:.962rem;line-height:1.5;border-top:1px solid var(--bd-soft);background:var(--code-bg)}
        .diff dt{color:var(--tx3)}.diff dd{margin:0;word-break:break-word}.diff .got{color:var(--bad)}.diff .sans{font-family:inherit}
        .q{display:flex;gap:8px;padding:6px 0;align-items:flex-start}.q svg{flex:none;margin-top:1px}
        .q a{color:var(--info);text-decoration:none;white-space:nowrap}.q a:hover{text-decoration:underline}.q .tool{color:var(--tx3);font-size:.885rem}
        .ok-list{color:var(--tx2);font-size:.962rem;display:flex;align-items:flex-start;gap:6px;padding:4px 0}.ok-list svg{width:1.077rem;height:1.077rem;color:var(--ok);flex:none}
        .running{display:flex;flex-direction:column;gap:10px}.step{display:flex;align-items:center;gap:10px;color:var(--tx2)}
        .step.done{color:var(--tx)}.step.now{color:var(--tx);font-weight:500}
        .spin{animation:spin 1s linear infinite}@keyframes spin{to{transform:rotate(360deg)}}
        .rows{list-style:none;margin:0 0 10px;padding:0}.rows li{margin:0}
        .task-li{display:flex;width:100%;align-items:center;gap:8px;padding:6px 8px;border:0;border-radius:6px;background:transparent;color:var(--tx);font:inherit;text-align:left;cursor:pointer}
        .task-li:hover{background:var(--hov)}.task-li svg{flex:none}.task-li .new{margin-left:auto}
        .tone-ok{color:var(--ok)}.tone-bad{color:var(--bad)}.tone-warn{color:var(--warn)}.tone-info{color:var(--info)}.tone-pend{color:var(--pend)}.tone-muted{color:var(--tx3)}
        .code{padding:4px 8px 10px 30px}.file-h{font-size:.923rem;color:var(--tx2);margin:6px 0 4px}.code .io{max-height:320px;overflow:auto}
        .timer{flex:none;padding:8px 18px 0;border-bottom:1px solid var(--bd)}
        .tm-row{display:flex;align-items:center;gap:6px;color:var(--tx2);font-size:.962rem}.tm-row svg{width:1.077rem;height:1.077rem}
        .tm-v{margin-left:4px;color:var(--tx);font-weight:600;font-size:1.077rem;font-variant-numeric:tabular-nums}
        .tm-row .lnk{margin-left:auto;border:0;background:transparent;color:var(--info);font:inherit;cursor:pointer;padding:0}
        .tm-bar{height:3px;margin:8px -18px 0;background:var(--bd-soft)}.tm-bar i{display:block;height:100%;background:var(--ok);transition:width 1s linear}
        .timer.warn .tm-v,.timer.warn svg{color:var(--warn)}.timer.warn .tm-bar i{background:var(--warn)}
        .timer.bad .tm-v,.timer.bad svg{color:var(--bad)}.timer.bad .tm-bar i{background:var(--bad)}
        .hint{border:1px solid var(--bd);border-radius:8px;padding:8px 12px 2px;margin-bottom:8px}.hint-n{font-weight:600;font-size:.923rem;color:var(--tx2);margin-bottom:4px}
        @media (prefers-reduced-motion:reduce){.tm-bar i{transition:none}.spin{animation:none}}
        .empty{display:flex;align-items:center;gap:8px}.empty svg{color:var(--tx3);flex:none}.empty p{margin:0}
    """.trimIndent().replace("\n", "")
}
