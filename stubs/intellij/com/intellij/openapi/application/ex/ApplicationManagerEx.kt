/* Stand-in for the IntelliJ Platform: the application's restart, which ends the stand-in (it can't relaunch itself). */
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationManager

interface ApplicationEx {
    fun restart(exitConfirmed: Boolean)
}

object ApplicationManagerEx {
    @JvmStatic
    fun getApplicationEx(): ApplicationEx = ApplicationManager.getApplication()
}
