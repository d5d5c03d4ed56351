/* Stand-in for the IntelliJ Platform: callback interfaces. */
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}

fun interface ThrowableRunnable<E : Throwable> {
    fun run()
}
