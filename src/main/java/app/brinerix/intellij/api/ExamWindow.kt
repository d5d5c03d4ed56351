package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/** State of the exam window. */
@Serializable
enum class ExamWindow { NONE, NOT_YET, OPEN, CLOSED }
