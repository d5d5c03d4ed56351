/*
 * Runs a task's checks either as a quick test run on the live module or as a full check in a
 * throwaway temp directory. For the full check, the course root is copied without metadata and
 * lesson modules. The module's non-source files, the src/main snapshot, the cached visible tests
 * and the decrypted hidden tests are then layered in before the adapter runs. A perf test may be
 * timed against a calibration run, and ResultBuilder combines all of it. Progress goes through
 * onStep as COMPILE, TESTS, optional PERF, then STYLE, and the temp directory is deleted whatever
 * happens.
 */
package app.brinerix.intellij.check

import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.TaskManifest
import app.brinerix.intellij.lang.CheckRequest
import app.brinerix.intellij.lang.CheckRun
import app.brinerix.intellij.lang.LanguageAdapter
import app.brinerix.intellij.project.CourseLayout
import app.brinerix.intellij.util.Zips

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * The check/submit orchestration. Builds a temp checking copy so user files, `target/`
 * and decrypted hidden tests never touch the live module. Stateless aside from its
 * collaborators.
 */
class SubmitPipeline(
    private val adapter: LanguageAdapter,
    private val layout: CourseLayout,
) {
    /** Restores the task's cached visible tests into the module directory. */
    fun restoreVisibleTests(taskKey: String, moduleDir: Path) {
        val copy = layout.visibleTestsCopy(taskKey)
        // When no cached copy exists for the task, nothing is restored and the module keeps
        // whatever tests it already has.
        if (Files.isRegularFile(copy)) Zips.unzip(Files.readAllBytes(copy), moduleDir)
    }

    /** Test-only run on the live module. */
    fun checkLocal(
        project: Project?,
        taskKey: String,
        modulePath: String,
        manifest: TaskManifest,
        indicator: ProgressIndicator,
    ): Pair<CheckRun, List<TestOutcome>> {
        val moduleDir = layout.root.resolve(modulePath)
        restoreVisibleTests(taskKey, moduleDir)
        // Unlike fullCheck, this runs against layout.root itself, so build output lands in the
        // live module.
        val run = adapter.runChecks(CheckRequest(project, layout.root, modulePath, manifest.timeoutSeconds), indicator)
        // The hidden expectation list is empty because only visible tests are present in a local
        // run.
        return run to ResultBuilder.mapTests(manifest.visibleTests, emptyList(), run.tests)
    }

    /**
     * Zips the student's `src/main/` — the on-disk files rendered over the supplied
     * [unsaved] editor buffers, so a file being edited but not yet saved still reaches
     * the checker.
     */
    fun snapshot(modulePath: String, unsaved: Map<Path, ByteArray> = emptyMap()): ByteArray {
        // Only src/main is captured, so test sources and build files never go into the snapshot.
        val main = layout.root.resolve(modulePath).resolve("src/main")
        return Zips.zipDir(main, prefix = "src/main/", overrides = unsaved)
    }

    /**
     * Computes the full check result. [snapshot] and [snapshotAt] are the values the
     * checked code is taken from.
     */
    fun fullCheck(
        project: Project?,
        taskKey: String,
        modulePath: String,
        manifest: TaskManifest,
        snapshot: ByteArray,
        snapshotAt: Instant,
        check: CheckDto,
        taskVersion: String,
        indicator: ProgressIndicator,
        onStep: (CheckStep) -> Unit = {},
    ): CheckResult {
        // All checking happens under this fresh directory, which the finally block removes.
        val work = Files.createTempDirectory("brinerix-check")
        try {
            // Put the student's code + tests in a temp checking copy; the module's
            // target/ and src/ are excluded, src/main comes from the snapshot.
            onStep(CheckStep.COMPILE)
            copyProjectShell(work)
            val workModule = work.resolve(modulePath)
            val mod = layout.root.resolve(modulePath)
            // The module's target and src entries are left out, so stale build output and on-disk
            // sources can't mix with the snapshot.
            Zips.copyDir(mod, workModule) { rel ->
                rel.startsWith("target") || rel.startsWith("src")
            }
            // Unzipped in this order: snapshot, then visible tests, then hidden tests, so the
            // decrypted hidden tests are written last.
            Zips.unzip(snapshot, workModule)
            val visible = layout.visibleTestsCopy(taskKey)
            if (Files.isRegularFile(visible)) Zips.unzip(Files.readAllBytes(visible), workModule)
            Zips.unzip(HiddenTestsCrypto.decrypt(check.hiddenTests, check.key, check.iv), workModule)
            adapter.isolateModule(work, modulePath)

            // Run the checks
            onStep(CheckStep.TESTS)
            val request = CheckRequest(project, work, modulePath, manifest.timeoutSeconds)
            val run = adapter.runChecks(request, indicator)

            // Perf calibration (only when the task ships a perf spec)
            if (check.perf != null) onStep(CheckStep.PERF)
            val perf = check.perf
            val perfOutcome =
                if (perf == null) {
                    null
                } else {
                    val studentMs = ResultBuilder.perfMillis(perf.test, run.tests)
                    // The calibration run is skipped when the student run has no timing for the
                    // perf test.
                    val calibrationMs = studentMs?.let { adapter.calibrate(request, indicator) }
                    if (studentMs == null || calibrationMs == null) {
                        // No timing for the perf test or no calibration value — record nothing.
                        null
                    } else {
                        PerfOutcome(
                            studentMillis = studentMs,
                            studentCalibrationMillis = calibrationMs,
                            ratio = ResultBuilder.perfRatio(
                                studentMs, calibrationMs,
                                perf.referenceMillis, perf.calibrationMillis,
                            ),
                        )
                    }
                }

            // Build the check result
            onStep(CheckStep.STYLE)
            // The perf test is left out of the hidden expectations, so it is only scored through
            // perfOutcome; e.g. names [A, B, P] with perf test P give [A, B].
            val hiddenSubmitted = check.hiddenTestNames.filterNot { it == check.perf?.test }
            return ResultBuilder.build(
                checkId = check.checkId,
                taskVersion = taskVersion,
                snapshotAt = snapshotAt.toString(),
                visibleClasses = manifest.visibleTests,
                hiddenClasses = hiddenSubmitted,
                cases = run.tests,
                perf = perfOutcome,
                style = run.style,
            )
        } finally {
            // Runs even when decryption, copying or the checks throw, so no decrypted tests are
            // left on disk.
            Zips.deleteRecursively(work)
        }
    }

    /** Copies the course root into [target], skipping IDE/VCS metadata, build output and lesson modules. */
    private fun copyProjectShell(target: Path) {
        Zips.copyDir(layout.root, target) { p ->
            val first = p.getName(0).toString()
            first == ".idea" || first == ".brinerix" || first == "target" ||
                first.startsWith("lesson-") || first == ".git"
        }
    }
}
