package app.brinerix.intellij.session

/** The tabs of a task's view. */
enum class TaskTab { DESCRIPTION, RESULT, NOTES, HINTS, ATTEMPTS, INFO }
