/* Stand-in for the IntelliJ Platform: a message bundle read with ResourceBundle, parameters filled in by MessageFormat. */
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
    private val bundle by lazy { ResourceBundle.getBundle(pathToBundle) }

    fun containsKey(key: String): Boolean = bundle.containsKey(key)

    fun getMessage(key: String, vararg params: Any?): String {
        if (!containsKey(key)) return "!$key!"
        val value = bundle.getString(key)
        return if (params.isEmpty()) value else MessageFormat.format(value, *params)
    }
}
