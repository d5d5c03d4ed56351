/*
 * Maps task statuses and submission verdicts onto six tones, each carrying a css token and an IDE
 * colour taken from BrinerixPalette. Callers pick a tone through one of the two overloads, then
 * read css or color.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.api.Verdict

import com.intellij.ui.JBColor

/** The small shared vocabulary that maps backend status/verdict values to IDE-native appearance. */
enum class StatusTone(val css: String) {
  OK("ok"),
  BAD("bad"),
  WARN("warn"),
  INFO("info"),
  PEND("pend"),
  MUTED("muted"),
  ;

  val color: JBColor?
    get() =
        when (this) {
          OK -> BrinerixPalette.OK.color
          BAD -> BrinerixPalette.BAD.color
          WARN -> BrinerixPalette.WARN.color
          INFO -> BrinerixPalette.INFO.color
          PEND -> BrinerixPalette.PEND.color
          // MUTED has no palette colour, so color returns null to signal that no tint applies.
          MUTED -> null
        }

  companion object {
    fun of(status: TaskStatus): StatusTone =
        when (status) {
          TaskStatus.PASSED -> OK
          TaskStatus.EXCUSED -> MUTED
          TaskStatus.NEEDS_FIX -> BAD
          TaskStatus.IN_REVIEW -> WARN
          TaskStatus.IN_PROGRESS -> PEND
          TaskStatus.TODO, TaskStatus.UNKNOWN -> MUTED
          // FAILED is deprecated but still matched, because a when used as an expression over an
          // enum must cover every constant when it has no else branch.
          @Suppress("DEPRECATION") TaskStatus.FAILED -> BAD
        }

    fun of(verdict: Verdict): StatusTone =
        when (verdict) {
          Verdict.PASSED -> OK
          Verdict.NEEDS_FIX, Verdict.FAILED -> BAD
          Verdict.IN_REVIEW -> WARN
        }
  }
}
