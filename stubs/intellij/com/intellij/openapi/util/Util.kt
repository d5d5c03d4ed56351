/* Stand-in for the IntelliJ Platform: small utility types (SystemInfo, TextRange, ThrowableComputable). */
package com.intellij.openapi.util

object SystemInfo {
    @JvmField
    val isWindows = System.getProperty("os.name").startsWith("Windows")
}

class TextRange(val startOffset: Int, val endOffset: Int)

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}
