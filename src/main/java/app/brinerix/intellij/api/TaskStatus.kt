package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
enum class TaskStatus { TODO, IN_PROGRESS, NEEDS_FIX, IN_REVIEW, PASSED, EXCUSED, FAILED, UNKNOWN;
    val done: Boolean get() = this == PASSED || this == EXCUSED
    val toDo: Boolean get() = this == TODO || this == IN_PROGRESS
}
