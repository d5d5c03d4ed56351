/*
 * Sorts attempt code files by comparing their paths with compareValues.
 */
package app.brinerix.intellij.ui.task

import app.brinerix.intellij.api.CodeFileDto

/**
 * Orders attempt code files by their path.
 */
class AttemptCodeFileComparator : Comparator<CodeFileDto> {
    override fun compare(a: CodeFileDto, b: CodeFileDto): Int =
        compareValues(a.path, b.path)
}
