package app.brinerix.intellij.lang

import com.intellij.openapi.project.Project

import java.nio.file.Path

/**
 * Everything a [LanguageAdapter] needs to run a check.
 *
 * [projectDir] is where the build runs. [modulePath] is the course module under test,
 * relative to that directory.
 */
data class CheckRequest(
    val project: Project?,
    val projectDir: Path,
    val modulePath: String,
    val timeoutSeconds: Int,
)
