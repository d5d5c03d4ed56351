/*
 * The browser task view: page actions reach TaskActions, and a render pushes the body to the page.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.session.CourseSession
import com.intellij.idea.StartupUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.SwingUtilities

class JcefTaskViewTest {
    @TempDir lateinit var dir: Path

    @Test
    fun handsBridgeActionsToTaskActionsAndPushesSetBody() {
        StartupUtil.start()
        val project = Project(dir)
        val parent = Disposer.newDisposable()
        try {
            val view = JcefTaskView(project, parent)
            // Even with nothing to show, render pushes a body. The last script the browser ran
            // must be a setBody call whose HTML opens with the jcef div.
            view.render(null, null)
            assertTrue(view.browser.cefBrowser.executed.last().startsWith("setBody(\"<div class=\\\"jcef\\\">"))

            var changes = 0
            project.messageBus.connect(parent).subscribe(CourseSession.TOPIC, CourseSession.Listener { changes++ })
            // The single handler is called the way the page calls it with "tab:INFO". Exactly one
            // CourseSession change is expected.
            view.query.handlers.single()("tab:INFO")
            // An empty invokeAndWait waits for work already queued on the EDT, so a change
            // published there is counted before the assertion.
            SwingUtilities.invokeAndWait {}
            assertEquals(1, changes)
        } finally {
            // Disposing parent releases the view and the bus connection before the project goes.
            Disposer.dispose(parent)
            Disposer.dispose(project)
        }
    }
}
