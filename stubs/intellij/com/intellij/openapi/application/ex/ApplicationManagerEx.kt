/* Stand-in for the IntelliJ Platform: the application's restart, which only records that it was asked for. */
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationManager

interface ApplicationEx {
    fun restart(exitConfirmed: Boolean)
}

object ApplicationManagerEx {
    @JvmStatic
    fun getApplicationEx(): ApplicationEx = ApplicationManager.getApplication()
}
