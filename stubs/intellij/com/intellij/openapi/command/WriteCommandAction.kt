/* Stand-in for the IntelliJ Platform: a named write command, run as a write action. */
package com.intellij.openapi.command

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

object WriteCommandAction {
    @JvmStatic
    fun writeCommandAction(project: Project?): Builder = Builder()

    class Builder internal constructor() {
        fun withName(name: String?): Builder = this
        fun <E : Throwable> run(action: ThrowableRunnable<E>) = WriteAction.run(action)
    }
}
