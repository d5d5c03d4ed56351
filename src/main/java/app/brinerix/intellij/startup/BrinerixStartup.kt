/*
 * Runs when a project opens, but only for projects whose course session has a marker. For those it
 * refreshes the session, starts telemetry and the realtime service, lets the adapter for the
 * marker's language configure the project, and shows the Brinerix windows. If dev mode is on and the
 * brinerix.dev.autopilot system property is true, it then drives one task through select, download,
 * local check and submit. Before each step it waits for the session state with waitFor.
 */
package app.brinerix.intellij.startup

import app.brinerix.intellij.lang.LanguageAdapter
import app.brinerix.intellij.realtime.RealtimeService
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.LessonMode
import app.brinerix.intellij.session.TaskWindows
import app.brinerix.intellij.settings.BrinerixSettings
import app.brinerix.intellij.telemetry.TelemetryService
import app.brinerix.intellij.timed.TimedSessions
import app.brinerix.intellij.update.PluginRepository
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.delay

/**
 * On startup: resolves the course marker, refreshes the session, starts telemetry and the
 * realtime service, and in dev mode can drive a full unattended cycle ("autopilot") that
 * logs each step.
 */
class BrinerixStartup : ProjectActivity {

  override suspend fun execute(project: Project) {
    PluginRepository.ensureRegistered()
    val session = CourseSession.get(project)
    // A null marker ends startup here, so projects that are not courses get no refresh, telemetry,
    // realtime service or windows.
    val marker = session.marker ?: return
    session.refresh()
    TelemetryService.get(project).start()
    LessonMode.get()
    TimedSessions.get()
    RealtimeService.get().ensureStarted()

    // Let the project's language adapter (re)configure if needed.
    LanguageAdapter.forLanguage(marker.language)?.configureOpenedProject(project)
    TaskWindows.showBrinerix(project)

    // Unattended cycle in dev mode: open the first available task, check it locally and submit it.
    if (BrinerixSettings.get().isDevMode &&
      System.getProperty("brinerix.dev.autopilot")?.toBoolean() == true) {
      autopilot(session)
    }
  }

  private suspend fun autopilot(session: CourseSession) {
    val log = Logger.getInstance(BrinerixStartup::class.java)
    if (!waitFor(log, "course tree", 60) { session.tree != null }) return
    // Chooses the first task, in tree order, that is still to do and whose lesson is unlocked; if
    // there is none, the run stops silently.
    val task = session.tree!!.tasks.firstOrNull { t ->
      t.status.toDo &&
        session.tree!!.lessons.first { it.lessonId == t.lessonId }.unlocked
    } ?: return
    log.info("Brinerix autopilot: tree loaded, ${session.tree!!.tasks.size} tasks, opening ${task.taskKey}")
    session.selectTask(task)

    if (!waitFor(log, "download", 60) { session.view?.downloaded == true && session.view?.descriptionMarkdown != null }) return
    log.info("Brinerix autopilot: task downloaded, description ${session.view?.descriptionMarkdown?.length} chars")

    session.checkLocal()
    // The result is ignored. This short wait for busy to turn on keeps the next wait from matching
    // on state from before the check started.
    waitFor(log, "local check start", 10) { session.busy }
    if (!waitFor(log, "local check", 300) { !session.busy && session.view?.local != null }) return
    log.info("Brinerix autopilot: local check ${session.view?.local?.passed}/${session.view?.local?.total}, style parsed=${session.view?.local?.style?.parsed}")

    session.submit()
    waitFor(log, "submit start", 10) { session.busy }
    // A queued submission also counts as done, so result and its fields may be null in the log
    // line.
    if (!waitFor(log, "submit", 300) { !session.busy && (session.view?.result != null || session.view?.queued == true) }) return
    val r = session.view?.result
    log.info("Brinerix autopilot: submitted, verdict=${r?.verdict} score=${r?.score} tests=${r?.testsPassed}/${r?.testsTotal} perf=${r?.perfRatio} findings=${r?.style?.findings?.size} queued=${session.view?.queued}")
  }

  /** Polls [check] every 500 ms for up to [seconds] seconds; logs and returns false on timeout. */
  private suspend fun waitFor(log: Logger, what: String, seconds: Int, check: () -> Boolean): Boolean {
    // Makes seconds*2 checks 500 ms apart, so 60 seconds gives 120 checks. A count of zero or less
    // makes no checks and returns false at once.
    repeat(seconds * 2) { if (check()) return true; delay(500) }
    log.warn("Brinerix autopilot: timeout waiting for $what")
    return false
  }
}
