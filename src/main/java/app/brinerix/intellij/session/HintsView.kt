/*
 * Converts a hints response into panel state; in session every hint is hidden, reveal is blocked
 * and the view is marked disabled.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.api.HintDto
import app.brinerix.intellij.api.HintsDto

/** What the panel renders — a pure transform of [HintsDto] + the session flag. */
data class HintsView(
    val unlocked: List<HintDto>,
    val total: Int,
    val canReveal: Boolean,
    val disabled: Boolean,
) {
    /** "N/M" badge; M is never shown below N. */
    val counter: String get() = "${unlocked.size}/${maxOf(total, unlocked.size)}"

    /** True when hints are enabled and not all of them are unlocked yet. */
    val moreToCome: Boolean get() = !disabled && unlocked.size < total

    companion object {
        fun from(dto: HintsDto, inSession: Boolean): HintsView {
            // Out of session hints sort by index; in session, with total 5, the counter reads 0/5
            // and moreToCome is false.
            val hints = if (inSession) emptyList() else dto.hints.sortedBy { it.index }
            return HintsView(hints, dto.total, canReveal = dto.canReveal && !inSession, disabled = inSession)
        }
    }
}
