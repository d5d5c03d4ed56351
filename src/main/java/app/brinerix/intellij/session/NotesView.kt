package app.brinerix.intellij.session

/** UI-facing state of a lesson's notes: loading flag and markdown content. Immutable. */
data class NotesView(
    val lessonId: String,
    val loading: Boolean,
    val markdown: String?,
)
