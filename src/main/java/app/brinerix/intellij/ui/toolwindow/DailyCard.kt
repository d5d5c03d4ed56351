/*
 * Renders the daily-tasks card. update rebuilds the header text and the task rows from a DailyDto
 * on every call. Each row's title link and lesson label share one action that calls
 * CourseSession.selectDaily. Each row's more button builds its popup menu on every click, so the
 * enabled states match the session at that moment. Both menu actions ask a yes/no question first
 * and only call the session's restart or restore after a yes.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.DailyDto
import app.brinerix.intellij.api.DailyItemDto
import app.brinerix.intellij.api.DailyReason
import app.brinerix.intellij.api.DailyState
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.ui.BrinerixIcons
import app.brinerix.intellij.ui.BrinerixPalette

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu

/**
 * Карточка «Сегодня»: шапка с прогрессом (`done/goal`) и стриком, ниже строки заданий.
 * Строка открывает задание. Скрыта целиком, когда «Сегодня» выключено.
 */
class DailyCard(private val project: Project) : JPanel(BorderLayout(0, JBUI.scale(4))) {

    private val title = JBLabel(BrinerixBundle.message("daily.title")).apply { font = JBUI.Fonts.label().asBold() }
    private val meta = JBLabel().apply {
        foreground = UIUtil.getContextHelpForeground()
        font = JBUI.Fonts.smallFont()
    }
    /**
     * Rows are stacked vertically and are transparent, so the card's background shows through.
     */
    private val rows = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    init {
        border = JBUI.Borders.compound(
            JBUI.Borders.customLineBottom(JBUI.CurrentTheme.ToolWindow.borderColor()),
            JBUI.Borders.empty(8, 10),
        )
        // The header row places the bold title on the left and the progress/streak text on the
        // right.
        add(JPanel(BorderLayout()).apply { isOpaque = false; add(title, BorderLayout.WEST); add(meta, BorderLayout.EAST) },
            BorderLayout.NORTH)
        add(rows, BorderLayout.CENTER)
        // The card stays hidden until update receives a daily that qualifies to be shown.
        isVisible = false
    }

    fun update(daily: DailyDto?) {
        // The card is hidden when there is no daily, when its enabled flag is off, or when its
        // reason is DISABLED. When hidden, the header and rows are left as they were.
        val shown = daily != null && daily.enabled && daily.reason != DailyReason.DISABLED
        isVisible = shown
        if (!shown) return

        meta.text = listOfNotNull(
            if (daily!!.items.isNotEmpty()) {
                // The goal shown is never below the number of listed items. For example, goal 2
                // with 3 items passes done and 3.
                BrinerixBundle.message("daily.progress", daily.done, daily.goal.coerceAtLeast(daily.items.size))
            } else null,
            daily.streakDays?.let { BrinerixBundle.message("daily.streak", it) },
        ).joinToString("  ·  ")

        // Old rows are cleared first, so repeated updates replace the list instead of adding to
        // it.
        rows.removeAll()
        if (daily.items.isEmpty()) {
            // Пустой список поясняется причиной.
            rows.add(JBLabel(emptyLine(daily.reason)).apply {
                foreground = UIUtil.getContextHelpForeground()
            })
        } else daily.items.forEach { rows.add(row(it)) }
        // The set of child components has changed, so layout and painting must be redone for the
        // new rows to appear.
        revalidate()
        repaint()
    }

    /**
     * Any reason without its own text falls back to the generic "nothing" line.
     */
    private fun emptyLine(reason: DailyReason): String = when (reason) {
        DailyReason.DEADLINE_SOON -> BrinerixBundle.message("daily.reason.deadline")
        DailyReason.LONG_TASK -> BrinerixBundle.message("daily.reason.long")
        DailyReason.NOT_STUDY_DAY -> BrinerixBundle.message("daily.reason.off")
        else -> BrinerixBundle.message("daily.reason.nothing")
    }

    private fun row(item: DailyItemDto): JPanel {
        val done = item.state == DailyState.DONE
        // This one action is shared by the title link and the lesson label, so both open the same
        // task.
        val open: () -> Unit = { CourseSession.get(project).selectDaily(item) }
        val name = ActionLink(item.title) { open() }.apply {
            icon = if (done) BrinerixIcons.Done else BrinerixIcons.Todo
            toolTipText = item.title
        }
        val state = JBLabel(BrinerixBundle.message(if (done) "daily.done" else "daily.todo")).apply {
            font = JBUI.Fonts.smallFont()
            foreground = if (done) BrinerixPalette.OK.color else UIUtil.getContextHelpForeground()
        }
        // The lesson line is indented under the title and stays hidden when the lesson title is
        // null or blank.
        val lesson = JBLabel(item.lessonTitle ?: "").apply {
            font = JBUI.Fonts.smallFont()
            foreground = UIUtil.getContextHelpForeground()
            border = JBUI.Borders.emptyLeft(JBUI.scale(20))
            isVisible = !item.lessonTitle.isNullOrBlank()
        }
        val more = JButton(AllIcons.Actions.More).apply {
            putClientProperty("JButton.buttonType", "toolbar")
            isFocusable = true
            toolTipText = BrinerixBundle.message("daily.more")
            accessibleContext.accessibleName = BrinerixBundle.message("daily.more")
            isBorderPainted = false
            isContentAreaFilled = false
            // The menu is built on every click and opens just below the button.
            addActionListener { menu(item).show(this, 0, height) }
        }
        val line = JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(name, BorderLayout.CENTER)
            add(JPanel(BorderLayout(JBUI.scale(4), 0)).apply {
                isOpaque = false
                add(state, BorderLayout.WEST)
                add(more, BorderLayout.EAST)
            }, BorderLayout.EAST)
        }
        val card = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(4)
            add(line, BorderLayout.NORTH)
            add(lesson, BorderLayout.SOUTH)
        }
        // Клик левой кнопкой по названию урока тоже открывает задание.
        lesson.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1) open()
            }
        })
        return card
    }

    private fun menu(item: DailyItemDto): JPopupMenu {
        val session = CourseSession.get(project)
        // Пока по заданию идёт сессия, перезапуск и восстановление недоступны.
        val active = session.sessionOf(item.assignmentId) != null
        return JPopupMenu().apply {
            add(JMenuItem(BrinerixBundle.message("daily.restart")).apply {
                isEnabled = !active
                addActionListener { confirm("daily.restart.confirm", "daily.restart", item) { session.restartDaily(item) } }
            })
            add(JMenuItem(BrinerixBundle.message("daily.restore.own")).apply {
                // Restoring the user's own work also requires the session to report an archive for
                // this item.
                isEnabled = !active && session.hasDailyArchive(item)
                addActionListener { confirm("daily.restore.own.confirm", "daily.restore.own", item) { session.restoreOwnDaily(item) } }
            })
        }
    }

    /** Спрашивает подтверждение; `then` выполняется только при согласии. */
    private fun confirm(textKey: String, titleKey: String, item: DailyItemDto, then: () -> Unit) {
        // The dialog uses the title text for both the window title and the yes button, and the
        // standard Cancel label for the no button.
        val answer = Messages.showYesNoDialog(
            project, BrinerixBundle.message(textKey, item.title),
            BrinerixBundle.message(titleKey), BrinerixBundle.message(titleKey),
            Messages.getCancelButton(), null,
        )
        // Any answer other than YES, including closing the dialog, skips the action.
        if (answer == Messages.YES) then()
    }
}
