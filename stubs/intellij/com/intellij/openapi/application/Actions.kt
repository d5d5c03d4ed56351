/* Stand-in for the IntelliJ Platform: read and write actions; a write runs on the Swing event thread. */
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}

object WriteAction {
    @JvmStatic
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = ApplicationManager.getApplication().invokeAndWait { action.run() }
}
