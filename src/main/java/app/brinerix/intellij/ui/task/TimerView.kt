package app.brinerix.intellij.ui.task

import app.brinerix.intellij.realtime.SessionKind
import app.brinerix.intellij.timed.Countdown

/**
 * Everything the panel needs to show the running clock, and nothing more.
 */
data class TimerView(
    val kind: SessionKind,
    val countdown: Countdown,
    // Whether the session's work has already been handed in.
    val handedIn: Boolean = false,
)
