/* Stand-in for the IntelliJ Platform: the config, system and log folders (-Didea.config.path, -Didea.system.path). */
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
    @JvmStatic
    fun getConfigPath(): String = System.getProperty("idea.config.path") ?: home("config")

    @JvmStatic
    fun getSystemPath(): String = System.getProperty("idea.system.path") ?: home("system")

    @JvmStatic
    fun getLogPath(): String = System.getProperty("idea.log.path") ?: Path.of(getSystemPath(), "log").toString()

    private fun home(name: String) = Path.of(System.getProperty("user.home"), ".brinerix-ide", name).toString()
}
