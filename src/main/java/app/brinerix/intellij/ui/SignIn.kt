/*
 * Drives sign-in through AuthService and then the choice of an active school. start runs the
 * blocking signIn in a cancellable background task, with a watcher thread that turns progress
 * cancellation into cancelSignIn. On success it hands off to chooseSchoolIfNeeded; on failure it
 * logs and posts a notification whose retry action calls start again. chooseSchool loads
 * memberships in a modal task when none are known and re-enters itself, then shows SchoolDialog
 * and passes the picked tenant id to selectTenant.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.auth.Membership

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI

import javax.swing.JComponent
import javax.swing.ListSelectionModel

/**
 * The sign-in flow: browser sign-in, completion, and school choice.
 */
object SignIn {

  /**
   * Sign in in the background so the IDE stays responsive while the browser flow completes.
   * Cancelling the progress abandons the pending flow; success triggers a school choice if the
   * account needs one.
   */
  fun start(project: Project?) {
    // Fetched once so the task body and its watcher thread both call the same AuthService.
    val auth = AuthService.get()
    ProgressManager.getInstance().run(object : Task.Backgroundable(
        project, BrinerixBundle.message("auth.signing.in"), true) {
      override fun run(indicator: ProgressIndicator) {
        indicator.text = BrinerixBundle.message("auth.waiting.browser")
        // Abandon the blocking flow on cancel: once the indicator is cancelled, cancel the pending
        // sign-in so the blocked call returns and this task can finish.
        val watcher =
            ApplicationManager.getApplication().executeOnPooledThread {
              // Polls every 200 ms; the interrupt check lets cancel(true) in the finally block
              // stop the watcher once signIn has returned.
              while (!indicator.isCanceled && !Thread.currentThread().isInterrupted) {
                Thread.sleep(200)
              }
              auth.cancelSignIn()
            }
        try {
          // Blocks this background thread until the browser flow ends or cancelSignIn makes it
          // return; an exception thrown here is routed to onThrowable.
          auth.signIn()
        } finally {
          // Runs whether signIn returned or threw, so the polling thread does not keep running
          // after the task.
          watcher.cancel(true)
        }
      }

      // Called on the UI thread after run completes without error, so opening a dialog here is
      // allowed.
      override fun onSuccess() = chooseSchoolIfNeeded(project)

      override fun onThrowable(error: Throwable) {
        thisLogger().warn("Brinerix sign-in failed", error)
        NotificationGroupManager.getInstance()
            .getNotificationGroup("Brinerix")
            .createNotification(BrinerixBundle.message("auth.failed"), NotificationType.ERROR)
            .addAction(
                NotificationAction.createSimpleExpiring(BrinerixBundle.message("action.retry")) {
                  // The expiring action closes the notification and restarts the whole flow,
                  // including a fresh watcher.
                  start(project)
                })
            .notify(project)
      }
    })
  }

  /** Show the school chooser only when the account needs a school choice. */
  fun chooseSchoolIfNeeded(project: Project?) {
    if (!AuthService.get().needsSchoolChoice) return
    chooseSchool(project)
  }

  /** Let the user pick the active school, loading memberships first if none are known. */
  fun chooseSchool(project: Project?) {
    val auth = AuthService.get()
    if (auth.account?.memberships.isNullOrEmpty()) {
      // No memberships loaded yet: fetch them, then reopen the chooser.
      ProgressManager.getInstance().run(object : Task.Modal(
          project, BrinerixBundle.message("school.choose.title"), false) {
        override fun run(indicator: ProgressIndicator) {
          auth.refreshMemberships()
        }

        override fun onSuccess() {
          val loaded = auth.account?.memberships
          // If the refresh still yields no memberships, the user is told so and the chooser is not
          // reopened, which stops chooseSchool from reloading forever.
          if (loaded.isNullOrEmpty()) {
            Messages.showInfoMessage(
                project,
                BrinerixBundle.message("school.none"),
                BrinerixBundle.message("plugin.name"))
          } else {
            // Memberships are now non-empty, so this call skips the loading branch and opens the
            // dialog.
            chooseSchool(project)
          }
        }
      })
      // Returns at once; the dialog opens later from onSuccess.
      return
    }
    // The list is non-empty here; orEmpty only turns the nullable chain into a plain List.
    val memberships = auth.account?.memberships.orEmpty()
    val dialog = SchoolDialog(project, memberships, auth.tenantId)
    if (dialog.showAndGet()) {
      // Cancelling the dialog, or closing it with nothing selected, leaves the current tenant
      // unchanged.
      dialog.selected?.let { auth.selectTenant(it.tenantId) }
    }
  }

  private class SchoolDialog(
      project: Project?,
      memberships: List<Membership>,
      current: String?,
  ) : DialogWrapper(project) {

    private val list = JBList(memberships)

    init {
      list.selectionMode = ListSelectionModel.SINGLE_SELECTION
      // Fall back from name to subdomain to tenant id when a field is blank.
      list.cellRenderer = SimpleListCellRenderer.create("") { it.name.ifBlank { it.subdomain.ifBlank { it.tenantId } } }
      // Preselects the current tenant. indexOfFirst gives -1 when current is null or not in the
      // list, and coerceAtLeast turns that into 0. For example, current "b" with tenants [a, c]
      // selects the first row.
      list.selectedIndex = memberships.indexOfFirst { it.tenantId == current }.coerceAtLeast(0)
      title = BrinerixBundle.message("school.choose.title")
      // DialogWrapper.init must come after the list and title are set up, because it builds the
      // panel through createCenterPanel.
      init()
    }

    /**
     * Null only when nothing is selected, as happens with an empty list.
     */
    val selected: Membership? get() = list.selectedValue

    override fun createCenterPanel(): JComponent =
        JBScrollPane(list).apply { preferredSize = JBUI.size(320, 160) }
  }
}
