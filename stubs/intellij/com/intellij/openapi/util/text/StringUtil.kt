/* Stand-in for the IntelliJ Platform: string helpers. */
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

    @JvmStatic
    fun convertLineSeparators(text: String, newSeparator: String): String = convertLineSeparators(text).replace("\n", newSeparator)
}
