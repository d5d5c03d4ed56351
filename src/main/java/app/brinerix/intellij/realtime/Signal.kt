/*
 * Models the realtime messages a student client receives as one sealed family of immutable data
 * classes, so a `when` over a Signal must cover every case. LessonStarted and LessonEnded always
 * carry a lesson id, while control and code task signals may not. Optional fields default to null
 * so senders can omit them.
 */
package app.brinerix.intellij.realtime

/** Server→student realtime signals. */
sealed interface Signal {
    /** Teacher started the lesson. */
    data class LessonStarted(
        val lessonId: String,
        val startedAt: String?,
        val endsAt: String? = null,
        val topic: String? = null,
        val teacherName: String? = null,
    ) : Signal

    /** Teacher ended the lesson. */
    data class LessonEnded(val lessonId: String) : Signal

    /** Who currently controls the lesson. */
    data class ControlState(val lessonId: String?, val controlledBy: Controller?) : Signal

    /** Teacher pushed a programming task. */
    data class CodeTaskPushed(val lessonId: String?, val assignmentId: String, val teacherName: String?, val teacherId: String? = null) : Signal

    /** A code task session with its assignments and deadline. */
    data class CodeTaskSession(
        val sessionId: String,
        val kind: SessionKind,
        val state: SessionState,
        val assignmentIds: List<String>,
        val deadline: String,
        val lessonId: String?,
        val examKey: String? = null,
        val startedAt: String? = null,
        val serverTime: String? = null,
        val courseId: String? = null,
        val calendarLessonId: String? = null,
        val curriculumLessonId: String? = null,
    ) : Signal

    /**
     * Not itself a Signal, only the payload of ControlState; name is required while userId may be
     * null.
     */
    data class Controller(val userId: String?, val name: String)
}
