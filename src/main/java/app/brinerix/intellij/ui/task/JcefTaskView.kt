/*
 * Shows the task panel in the IDE's browser. TaskHtml.page is loaded once, with brinerix(a) wired to
 * a JS query whose handler passes the action to TaskActions on the EDT. After that render, exam and
 * timer only run setBody and setTimer with JS-string encoded markup, and a theme switch runs
 * TaskHtml.themeScript. Scripts asked for before the page has loaded wait until it has. The browser
 * and the query are disposed with the parent.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.session.TaskView

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery

import java.beans.PropertyChangeListener

import javax.swing.JComponent
import javax.swing.UIManager

import kotlinx.serialization.json.JsonPrimitive

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

/** Browser rendering of the task view; the page draws its own tabs, timer and buttons. */
class JcefTaskView(private val project: Project, parent: Disposable) : TaskViewComponent {

    internal val browser = JBCefBrowser()
    internal val query = JBCefJSQuery.create(browser)

    /** Guarded by this view; scripts queue here until the page has loaded. */
    private var loaded = false
    private val pending = mutableListOf<String>()

    init {
        query.addHandler { action ->
            ApplicationManager.getApplication().invokeLater {
                if (!project.isDisposed) TaskActions.handle(project, action)
            }
            null
        }
        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                synchronized(this@JcefTaskView) {
                    loaded = true
                    pending.forEach(::execute)
                    pending.clear()
                }
            }
        }, browser.cefBrowser)
        browser.loadHTML(TaskHtml.page(TaskHtml.empty(), query.inject("a")))

        // A theme switch sets the look and feel; the colors are read once the switch has finished,
        // and the page takes them in place.
        val theme = PropertyChangeListener {
            if (it.propertyName == "lookAndFeel") ApplicationManager.getApplication().invokeLater { run(TaskHtml.themeScript()) }
        }
        UIManager.addPropertyChangeListener(theme)
        Disposer.register(parent) {
            UIManager.removePropertyChangeListener(theme)
            query.dispose()
            browser.dispose()
        }
    }

    override val component: JComponent get() = browser.component

    override fun render(view: TaskView?, timer: TimerView?) =
        run("setBody(${js(view?.let { TaskHtml.body(it, timer) } ?: TaskHtml.empty(timer))});")

    override fun exam(exam: ExamDto, canStart: Boolean, timer: TimerView?) =
        run("setBody(${js(TaskHtml.exam(exam, canStart, timer))});")

    /** An empty string makes setTimer remove the strip. */
    override fun timer(timer: TimerView?) = run("setTimer(${js(timer?.let(TaskHtml::timer).orEmpty())});")

    @Synchronized
    private fun run(script: String) {
        if (loaded) execute(script) else pending += script
    }

    private fun execute(script: String) = browser.cefBrowser.executeJavaScript(script, "", 0)

    /** A JSON string literal is a valid JS string literal. */
    private fun js(text: String): String = JsonPrimitive(text).toString()
}
