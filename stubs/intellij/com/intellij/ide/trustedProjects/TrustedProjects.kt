/* Stand-in for the IntelliJ Platform: project trust, kept in memory as it is told. */
package com.intellij.ide.trustedProjects

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

object TrustedProjects {
    private val trusted = ConcurrentHashMap<Path, Boolean>()

    @JvmStatic
    fun setProjectTrusted(path: Path, isTrusted: Boolean) {
        trusted[path.toAbsolutePath().normalize()] = isTrusted
    }

    @JvmStatic
    fun isProjectTrusted(path: Path): Boolean = trusted[path.toAbsolutePath().normalize()] == true
}
