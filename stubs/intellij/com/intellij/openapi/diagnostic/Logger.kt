/* Stand-in for the IntelliJ Platform: a logger writing lines to stderr and to <log folder>/idea.log. */
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime

class Logger private constructor(private val category: String) {
    fun info(message: String) = write("INFO", message, null)
    fun warn(message: String, t: Throwable? = null) = write("WARN", message, t)
    /**
     * error only writes a line here; the platform's Logger.error also reports to the IDE's error
     * dialog and fails tests.
     */
    fun error(message: String, t: Throwable? = null) = write("ERROR", message, t)

    private fun write(level: String, message: String, t: Throwable?) {
        val line = "${LocalDateTime.now()} $level [$category] $message" + (t?.let { "\n" + it.stackTraceToString().trimEnd() } ?: "")
        synchronized(Logger) {
            System.err.println(line)
            runCatching {
                val file = Path.of(PathManager.getLogPath(), "idea.log")
                Files.createDirectories(file.parent)
                Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }
    }

    companion object {
        @JvmStatic fun getInstance(category: String) = Logger(category)
        @JvmStatic fun getInstance(cls: Class<*>) = Logger("#" + cls.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
