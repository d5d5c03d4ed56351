/*
 * Declares every call the student plugin makes for courses, assignments, checks, submissions,
 * hints, lesson notes, exam sessions, telemetry and the daily task, returning serializable DTOs or
 * raw byte bundles. Callers get an implementation through the companion get(), which picks the
 * fake or the HTTP one from the settings. daily and restartDaily have defaults, so an
 * implementation without daily-task support reports it as disabled and ignores restarts.
 */
package app.brinerix.intellij.api

import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.settings.BrinerixSettings

/**
 * Student API for code tasks.
 *
 * [get] returns [HttpCodeTasksApi], or [FakeCodeTasksApi] when dev mode is on in [BrinerixSettings].
 */
interface CodeTasksApi {
  /** The courses. */
  fun courses(): List<CourseDto>

  /** The course tree. */
  fun tree(courseId: String): CourseTreeDto

  /** The project bundle of the course. */
  fun project(courseId: String): ByteArray

  /** The assignment bundle. */
  fun bundle(assignmentId: String): ByteArray

  /** Starts a check for the assignment. */
  fun startCheck(assignmentId: String): CheckDto

  /** Submits the files and the runner result JSON for the assignment. */
  fun submit(assignmentId: String, files: ByteArray, resultJson: String):
    SubmissionAcceptedDto

  /** Submissions for the assignment. */
  fun submissions(assignmentId: String): List<SubmissionDto>

  /** One submission by id. */
  fun submission(submissionId: String): SubmissionDto

  /** Hints for the assignment. */
  fun hints(assignmentId: String): HintsDto

  /** Reveals the next hint. */
  fun revealHint(assignmentId: String): HintsDto

  /** The student's latest code for the assignment. */
  fun latestCode(assignmentId: String): List<CodeFileDto>

  /** The code files of a submission. */
  fun submissionFiles(submissionId: String): List<CodeFileDto>

  /** The user's name by id, or null. */
  fun userName(userId: String): String?

  /** Notes of a lesson. */
  fun lessonNotes(lessonId: String): LessonNotesDto

  /** Open sessions. */
  fun openSessions(): List<OpenSessionDto>

  /** Starts a session for the exam key. */
  fun startExam(courseId: String, examKey: String): ExamStartDto

  /** Finishes the session. */
  fun finishSession(sessionId: String)

  /** The user id for the channel subscription. */
  fun channelUserId(): String

  /** Sends a telemetry batch; [bodyJson] is the ready JSON body. */
  fun telemetry(bodyJson: String)

  /** Daily task state. Default: disabled. */
  fun daily(courseId: String): DailyDto = DailyDto(reason = DailyReason.DISABLED)

  /** Restarts the daily task with the current [files]. Default no-op. */
  fun restartDaily(assignmentId: String, files: List<RestartFileDto>) {}

  /**
   * get() reads the dev-mode flag on every call. Outside dev mode it builds a new HttpCodeTasksApi
   * each time, and in dev mode it returns whatever FakeCodeTasksApi.instance gives. A caller
   * that keeps the result goes on using it even after the setting changes.
   */
  companion object {
    /** The real API, or the fake one in dev mode. */
    fun get(): CodeTasksApi =
      if (BrinerixSettings.get().isDevMode) FakeCodeTasksApi.instance
      else HttpCodeTasksApi()
  }
}
