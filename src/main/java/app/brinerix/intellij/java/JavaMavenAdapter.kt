/*
 * Drives a Maven-based Java project through its Maven wrapper: it prefetches dependencies for new
 * projects, edits the module lists in pom.xml, finds the main source file, and runs verify on one
 * module. The test and style results come from report files under target. Every build goes through
 * mvnw, which picks the wrapper script for the OS, points JAVA_HOME at the JDK chosen by JdkSetup,
 * and blocks under the progress indicator until it ends or times out. calibrate runs a bundled
 * single-file Java program in a temporary directory and reads a number from its last output line.
 */
package app.brinerix.intellij.java

import app.brinerix.intellij.check.ReportParsers
import app.brinerix.intellij.lang.CheckRequest
import app.brinerix.intellij.lang.CheckRun
import app.brinerix.intellij.lang.LanguageAdapter
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.idea.maven.project.MavenProjectsManager
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class JavaMavenAdapter : LanguageAdapter {

    private val log = Logger.getInstance(JavaMavenAdapter::class.java)

    override val language: String = "java-maven"

    /**
     * Allows up to 900 seconds. A failed prefetch is only logged with the last 2000 characters of
     * stdout and never thrown, so project creation carries on, and runChecks can still fetch
     * dependencies later with its online retry.
     */
    override fun prepareNewProject(projectDir: Path, indicator: ProgressIndicator) {
        indicator.text2 = "mvnw dependency:go-offline"
        val out = mvnw(projectDir, null, listOf("-q", "-B", "dependency:go-offline"), 900, indicator)
        if (out.exitCode != 0) {
            log.warn("go-offline failed (${out.exitCode}): ${out.stdout.takeLast(2000)}")
        }
    }

    /**
     * Any SDK change may be applied later on the UI thread, so the project can still lack a JDK
     * when this returns.
     */
    override fun configureOpenedProject(project: Project) = JdkSetup.ensureJdk(project)

    /**
     * The pom is rewritten only when PomModules.add returns different text, so a result that
     * changes nothing leaves the file untouched.
     */
    override fun registerModule(projectDir: Path, modulePath: String) {
        val pom = projectDir.resolve("pom.xml")
        val xml = Files.readString(pom)
        val updated = PomModules.add(xml, modulePath)
        if (updated != xml) Files.writeString(pom, updated)
    }

    /**
     * Unlike registerModule, this always rewrites the pom of the copied project, keeping only the
     * given module.
     */
    override fun isolateModule(copyDir: Path, modulePath: String) {
        val pom = copyDir.resolve("pom.xml")
        val xml = Files.readString(pom)
        Files.writeString(pom, PomModules.only(xml, modulePath))
    }

    override fun refreshBuild(project: Project) {
        MavenProjectsManager.getInstance(project).forceUpdateAllProjectsOrFindAllAvailablePomFiles()
    }

    /**
     * Returns null when src/main/java is missing or holds no .java files. Paths are sorted, so the
     * result is deterministic: the first Solution.java in any package wins, otherwise the first
     * Java file by path.
     */
    override fun mainFile(moduleDir: Path): Path? {
        val src = moduleDir.resolve("src/main/java")
        if (!Files.isDirectory(src)) return null
        // use closes the directory stream opened by Files.walk.
        val javas = Files.walk(src).use { it.filter(::isJavaSource).sorted().toList() }
        return javas.firstOrNull { it.fileName.toString() == "Solution.java" } ?: javas.firstOrNull()
    }

    override fun runChecks(request: CheckRequest, indicator: ProgressIndicator): CheckRun {
        val moduleDir = request.projectDir.resolve(request.modulePath)
        val target = moduleDir.resolve("target")

        // Stale reports from a previous run would be read as this run's results; clear them.
        cleanReports(target)
        // The elapsed time covers both build attempts when the online retry runs.
        val started = System.currentTimeMillis()

        // maven.test.failure.ignore keeps the build going past failing tests; test results
        // are read from the JUnit XML reports.
        val goals = listOf(
            "-q", "-B",
            "-pl", request.modulePath,
            "verify",
            "-Dsurefire.timeout=${request.timeoutSeconds * 3}",
            "-Dsurefire.failIfNoSpecifiedTests=false",
            "-Dmaven.test.failure.ignore=true",
        )

        // The whole build may take ten times the per-check timeout, but never less than 240
        // seconds: 10 s gives 240 s, and 60 s gives 600 s. Surefire gets three times the check
        // timeout, so 30 s becomes 90 s.
        val timeout = maxOf(240, request.timeoutSeconds * 10)
        // Try offline first; retry online if dependencies are missing from the local repository.
        var out = mvnw(request.projectDir, request.project, listOf("-o") + goals, timeout, indicator)
        // The retry runs only when the offline build failed and its output matches a known
        // dependency-resolution phrase. Ordinary compile errors keep the offline result.
        if (out.exitCode != 0 && looksLikeMissingDependency(out)) {
            out = mvnw(request.projectDir, request.project, goals, timeout, indicator)
        }

        // Reports are parsed whatever the exit code, because failing tests are recorded there
        // rather than stopping the build.
        val tests = ReportParsers.parseJUnitDir(target.resolve("surefire-reports"))
        // Compilation counts as successful only if target/classes exists and stdout has no
        // COMPILATION ERROR marker.
        val compiled = Files.isDirectory(target.resolve("classes")) &&
            !out.stdout.contains("COMPILATION ERROR")
        val style = ReportParsers.parseStyle(target, moduleDir)
        // The log is stdout followed by stderr.
        return CheckRun(out.exitCode, compiled, tests, style, out.stdout + out.stderr,
            System.currentTimeMillis() - started)
    }

    /**
     * Returns null when the bundled resource is missing, the program exits non-zero, or its last
     * trimmed output line is not a number. For example, output ending in "12.5" yields 12.5.
     */
    override fun calibrate(request: CheckRequest, indicator: ProgressIndicator): Double? {
        val src = JavaMavenAdapter::class.java.getResourceAsStream("/calibration/Calibration.java") ?: return null
        val dir = Files.createTempDirectory("brinerix-calibration")
        return try {
            val file = dir.resolve("Calibration.java")
            src.use { Files.copy(it, file) }
            // Uses the java binary under the home chosen by JdkSetup, otherwise plain java from
            // PATH. Launching a .java file directly runs it in source-file mode, with no separate
            // compile step.
            val javaBin = JdkSetup.javaHome(request.project)
                ?.let { Path.of(it, "bin", if (SystemInfo.isWindows) "java.exe" else "java").toString() }
                ?: "java"
            val cmd = GeneralCommandLine(javaBin, file.toString())
                .withWorkingDirectory(dir)
                .withCharset(StandardCharsets.UTF_8)
            // 120000 ms gives the program two minutes.
            val out = CapturingProcessHandler(cmd).runProcessWithProgressIndicator(indicator, 120_000)
            if (out.exitCode != 0) null
            else out.stdout.trim().lineSequence().lastOrNull()?.trim()?.toDoubleOrNull()
        } finally {
            // The temporary directory is removed even when copying or running throws.
            dir.toFile().deleteRecursively()
        }
    }

    private fun mvnw(dir: Path, project: Project?, args: List<String>, timeoutSeconds: Int,
                     indicator: ProgressIndicator): ProcessOutput {
        val wrapper = dir.resolve(if (SystemInfo.isWindows) "mvnw.cmd" else "mvnw")
        // On Unix-like systems the wrapper is launched directly, so it is marked executable first.
        if (!SystemInfo.isWindows) wrapper.toFile().setExecutable(true)

        val cmd = GeneralCommandLine(listOf(wrapper.toString()) + args)
            .withWorkingDirectory(dir)
            .withCharset(StandardCharsets.UTF_8)
            .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
        // JAVA_HOME is overridden only when a home is found. With a null project, as in
        // prepareNewProject, the home comes from registered JDKs or configuration.
        JdkSetup.javaHome(project)?.let { cmd.withEnvironment("JAVA_HOME", it) }

        log.info("Brinerix: ${cmd.commandLineString} in $dir")
        return CapturingProcessHandler(cmd).runProcessWithProgressIndicator(indicator, timeoutSeconds * 1000)
    }

    /**
     * Case-sensitive substring checks on stdout and stderr combined.
     */
    private fun looksLikeMissingDependency(out: ProcessOutput): Boolean {
        val s = out.stdout + out.stderr
        return "offline mode" in s || "Cannot access" in s || "could not be resolved" in s
            || "Could not resolve" in s || "has not been downloaded" in s
    }

    /**
     * Files that are absent are skipped without error.
     */
    private fun cleanReports(target: Path) {
        val sure = target.resolve("surefire-reports")
        if (Files.isDirectory(sure)) sure.toFile().deleteRecursively()
        Files.deleteIfExists(target.resolve("checkstyle-result.xml"))
        Files.deleteIfExists(target.resolve("pmd.xml"))
    }

    /**
     * The match is case-sensitive, so a name ending in .JAVA is not counted.
     */
    private fun isJavaSource(p: Path) = Files.isRegularFile(p) && p.toString().endsWith(".java")
}
