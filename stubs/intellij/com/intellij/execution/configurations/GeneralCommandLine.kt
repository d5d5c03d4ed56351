/* Stand-in for the IntelliJ Platform: a command line (program, arguments, folder, environment, charset) that starts a real process. */
package com.intellij.execution.configurations

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path

class GeneralCommandLine(private val command: List<String>) {
    constructor(vararg command: String) : this(command.toList())

    var workDirectory: File? = null
        private set
    var charset: Charset = Charset.defaultCharset()
        private set
    val environment: MutableMap<String, String> = LinkedHashMap()
    private var parentEnvironmentType = ParentEnvironmentType.CONSOLE

    val commandLineString: String
        get() = command.joinToString(" ") { if (' ' in it) "\"$it\"" else it }

    fun withWorkingDirectory(path: Path?) = apply { workDirectory = path?.toFile() }
    fun withCharset(charset: Charset) = apply { this.charset = charset }
    fun withEnvironment(key: String, value: String) = apply { environment[key] = value }
    fun withParentEnvironmentType(type: ParentEnvironmentType) = apply { parentEnvironmentType = type }

    fun createProcess(): Process {
        val builder = ProcessBuilder(command).directory(workDirectory)
        // In this stub, SYSTEM and CONSOLE both inherit this JVM's environment unchanged, and only
        // NONE clears it; the platform's CONSOLE can also load the login shell's environment.
        if (parentEnvironmentType == ParentEnvironmentType.NONE) builder.environment().clear()
        builder.environment().putAll(environment)
        return builder.start()
    }

    enum class ParentEnvironmentType { NONE, SYSTEM, CONSOLE }
}
