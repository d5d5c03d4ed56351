/*
 * Dev-mode popup menu in which each entry fires one FakeRealtime signal. The whole group is
 * enabled and visible only while the dev mode setting is on. The entries are plain actions that
 * call the matching FakeRealtime method when performed.
 */
package app.brinerix.intellij.dev

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.settings.BrinerixSettings
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Fake realtime signal actions — visible only in Dev Mode. */
class FakeRealtimeActions : ActionGroup() {
  init {
    templatePresentation.text = BrinerixBundle.message("dev.signals")
    templatePresentation.isPopupGroup = true
  }

  /**
   * The entries are created once per group instance, and getChildren returns the same array every
   * time.
   */
  private val children: Array<AnAction> = arrayOf(
    action("dev.signal.lesson.start") { FakeRealtime.lessonStarted() },
    action("dev.signal.lesson.end") { FakeRealtime.lessonEnded() },
    action("dev.signal.control.on") { FakeRealtime.control(true) },
    action("dev.signal.control.off") { FakeRealtime.control(false) },
    action("dev.signal.push") { FakeRealtime.pushTask() },
    action("dev.signal.quiz.start") { FakeRealtime.quiz("STARTED") },
    action("dev.signal.quiz.extend") { FakeRealtime.quiz("EXTENDED") },
    action("dev.signal.quiz.end") { FakeRealtime.quiz("ENDED") },
  )

  override fun getChildren(e: AnActionEvent?) = children
  /**
   * Update runs on a background thread and only reads the dev mode flag.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = BrinerixSettings.get().isDevMode
  }

  /**
   * DumbAwareAction keeps entries usable during indexing, and the label is resolved from the
   * bundle key when the action is created.
   */
  private fun action(key: String, run: () -> Unit): DumbAwareAction =
    object : DumbAwareAction(BrinerixBundle.message(key)) {
      override fun actionPerformed(e: AnActionEvent) = run()
    }
}
