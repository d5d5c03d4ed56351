/* Stand-in for the IntelliJ Platform: path helpers. */
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    @JvmStatic
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

    /** "/home/me/x" gives "~/x". */
    @JvmStatic
    fun getLocationRelativeToUserHome(path: String?): String? {
        val home = System.getProperty("user.home")
        return if (path != null && (path == home || path.startsWith(home + File.separator))) "~" + path.substring(home.length) else path
    }
}
