/*
 * Defines the operations a language plugin supplies for course work. These are setting up a new
 * project directory, configuring an opened project, registering and isolating modules, refreshing
 * the build, locating a module's main file, and running and timing checks. Implementations are
 * found through an extension point, and forLanguage picks one by its language string.
 */
package app.brinerix.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

import java.nio.file.Path

/**
 * The seam every supported language plugs into, registered through the
 * `app.brinerix.intellij.languageAdapter` extension point.
 */
interface LanguageAdapter {

    /** Course language this adapter serves. */
    val language: String

    /** Prepare a newly created project directory before it is opened. */
    fun prepareNewProject(projectDir: Path, indicator: ProgressIndicator)

    /** Make the already open project resolve correctly. */
    fun configureOpenedProject(project: Project)

    /** Make [modulePath] a building, navigable unit on disk. */
    fun registerModule(projectDir: Path, modulePath: String)

    /** Prepare [copyDir], a copy of the code, for a headless build of [modulePath]. */
    fun isolateModule(copyDir: Path, modulePath: String)

    /** Re-import build changes. */
    fun refreshBuild(project: Project)

    /** The representative runnable source for a module, if any. */
    fun mainFile(moduleDir: Path): Path?

    /** Run the module's checks headless against [CheckRequest.projectDir]. */
    fun runChecks(request: CheckRequest, indicator: ProgressIndicator): CheckRun

    /** Measure the on-device check time for the request's module, if it can be measured. */
    fun calibrate(request: CheckRequest, indicator: ProgressIndicator): Double?

    companion object {
        // The id must equal the one the implementations register under, or none are found.
        val EP_NAME: ExtensionPointName<LanguageAdapter> =
            ExtensionPointName.create("app.brinerix.intellij.languageAdapter")

        // Exact, case-sensitive match; the first registered adapter wins, and null means no
        // adapter serves that language.
        fun forLanguage(language: String): LanguageAdapter? =
            EP_NAME.extensionList.firstOrNull { it.language == language }
    }
}
