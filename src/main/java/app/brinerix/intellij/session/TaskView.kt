package app.brinerix.intellij.session

import app.brinerix.intellij.api.LessonDto
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.api.TaskManifest

/**
 * Everything the Task tool window needs to render one task — pure data, no IDE types. Null/empty
 * fields simply mean "not applicable right now".
 *
 * [busy] is set while a task-scoped mutation is in flight so the Task panel can disable its action
 * buttons.
 */
data class TaskView(
    val task: TaskDto,
    val lesson: LessonDto?,
    val indexInLesson: Int,
    val countInLesson: Int,
    val manifest: TaskManifest?,
    val descriptionMarkdown: String?,
    val downloaded: Boolean,
    val tab: TaskTab = TaskTab.DESCRIPTION,
    val running: RunningView? = null,
    val local: LocalView? = null,
    val result: ResultView? = null,
    val attempts: List<SubmissionDto> = emptyList(),
    val queued: Boolean = false,
    val error: String? = null,
    val hints: HintsView? = null,
    val notes: NotesView? = null,
    val inSession: Boolean = false,
    val lessonTasks: List<TaskDto> = emptyList(),
    val attemptCode: AttemptCodeView? = null,
    val updated: Boolean = false,
    val busy: Boolean = false,
)
