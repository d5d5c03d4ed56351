/*
 * Restarts code highlighting by reflection, so the same code runs whether or not the platform's
 * restart takes a reason.
 */
@file:JvmName("StyleFindingsStoreKt")

package app.brinerix.intellij.session

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer

/**
 * Restarts the daemon, passing a reason through the one-argument `restart`
 * when the platform has it, otherwise using the zero-argument form.
 */
internal fun DaemonCodeAnalyzer.restartHighlighting() {
    // getMethod throws when the one-argument form is absent, and runCatching turns that into null.
    val withReason = runCatching {
        javaClass.getMethod("restart", Any::class.java)
    }.getOrNull()
    if (withReason != null) {
        withReason.invoke(this, "Brinerix style findings updated")
        return
    }
    javaClass.getMethod("restart").invoke(this)
}
