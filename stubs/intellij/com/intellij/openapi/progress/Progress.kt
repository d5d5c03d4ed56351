/*
 * Stand-in for the IntelliJ Platform: progress tasks. ProgressManager.run runs the task on a pooled
 * thread, then onSuccess / onThrowable / onCancel and onFinished on the Swing event thread. Unless
 * headless, a small window (modal for Task.Modal) shows the title, the indicator text and Cancel.
 */
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.BorderLayout
import java.awt.Frame
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.Timer
import javax.swing.WindowConstants

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    fun cancel()
    fun checkCanceled()
}

open class EmptyProgressIndicator : ProgressIndicator {
    @Volatile override var text: String? = null
    @Volatile override var text2: String? = null
    @Volatile override var fraction = 0.0
    @Volatile override var isIndeterminate = true
    @Volatile override var isCanceled = false
        protected set

    override fun cancel() {
        isCanceled = true
    }

    override fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

class ProcessCanceledException : RuntimeException()

abstract class Task(val project: Project?, val title: String, val isCancellable: Boolean) {
    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) = Logger.getInstance(Task::class.java).error("Task failed: $title", error)
    open fun onFinished() {}

    abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean = true) :
        Task(project, title, canBeCancelled)

    abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}

class ProgressManager private constructor() {

    fun run(task: Task) {
        val app = ApplicationManager.getApplication()
        val indicator = EmptyProgressIndicator()
        // A Backgroundable task gets a window here too, just not modal; the platform shows
        // background tasks in the status bar instead.
        val window = if (app.isHeadlessEnvironment) null else ProgressWindow(task, indicator)
        if (window != null && !app.isDispatchThread) app.invokeLater { window.show() }
        AppExecutorUtil.getAppExecutorService().execute {
            val error = try {
                task.run(indicator)
                null
            } catch (e: ProcessCanceledException) {
                indicator.cancel()
                null
            } catch (e: Throwable) {
                e
            }
            app.invokeLater {
                window?.close()
                try {
                    when {
                        error != null -> task.onThrowable(error)
                        indicator.isCanceled -> task.onCancel()
                        else -> task.onSuccess()
                    }
                } finally {
                    task.onFinished()
                }
            }
        }
        if (window != null && app.isDispatchThread) window.show()
    }

    companion object {
        private val instance = ProgressManager()
        @JvmStatic fun getInstance() = instance
    }
}

/** The task's window; shown and closed on the Swing event thread. */
private class ProgressWindow(private val task: Task, private val indicator: ProgressIndicator) {
    private var closed = false
    private var dialog: JDialog? = null
    private var timer: Timer? = null

    fun show() {
        if (closed) return
        val label = JLabel(task.title)
        val bar = JProgressBar(0, 100)
        val panel = JPanel(BorderLayout(8, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
            add(label, BorderLayout.NORTH)
            add(bar, BorderLayout.CENTER)
            if (task.isCancellable) add(JButton("Cancel").apply { addActionListener { indicator.cancel() } }, BorderLayout.SOUTH)
        }
        timer = Timer(200) {
            // text2 is never displayed in this window; the platform's progress window shows it as
            // a second line under the text.
            label.text = indicator.text ?: task.title
            bar.isIndeterminate = indicator.isIndeterminate
            bar.value = (indicator.fraction * 100).toInt()
        }.apply { start() }
        val dialog = JDialog(null as Frame?, task.title, task is Task.Modal).apply {
            defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            contentPane = panel
            setSize(420, preferredSize.height)
            setLocationRelativeTo(null)
        }
        this.dialog = dialog
        // A modal window blocks here until close() disposes it.
        dialog.isVisible = true
    }

    fun close() {
        closed = true
        timer?.stop()
        dialog?.dispose()
    }
}
