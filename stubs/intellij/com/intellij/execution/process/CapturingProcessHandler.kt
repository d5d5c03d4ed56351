/* Stand-in for the IntelliJ Platform: runs a command line to its end, capturing its output, stopped on timeout or cancel. */
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Unlike the platform's ProcessOutput, this one has no isTimeout or isCancelled flag, so a killed
 * process shows only its exit code.
 */
class ProcessOutput(
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
)

class CapturingProcessHandler(private val commandLine: GeneralCommandLine) {

    fun runProcessWithProgressIndicator(indicator: ProgressIndicator, timeoutInMilliseconds: Int): ProcessOutput {
        val process = commandLine.createProcess()
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val readers = listOf(process.inputStream to out, process.errorStream to err).map { (input, sink) ->
            thread(isDaemon = true) { input.use { it.copyTo(sink) } }
        }
        val deadline = System.currentTimeMillis() + timeoutInMilliseconds
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
            if (!indicator.isCanceled && System.currentTimeMillis() <= deadline) continue
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor()
        }
        readers.forEach { it.join(5000) }
        return ProcessOutput(
            String(out.toByteArray(), commandLine.charset), String(err.toByteArray(), commandLine.charset),
            process.exitValue(),
        )
    }
}
