/*
 * Immutable snapshot of one submission's code files and their loading flag.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.api.CodeFileDto

data class AttemptCodeView(
    val submissionId: String,
    val loading: Boolean,
    val files: List<CodeFileDto>,
)
