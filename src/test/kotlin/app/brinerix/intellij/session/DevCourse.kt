/*
 * Test support for the course-session tests: a dev-mode IDE with fresh config and system folders,
 * signed in through the dev path, and a project of the dev Java course (the project zip of the dev
 * backend with its marker) opened as the IDE opens it, with its course tree loaded.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.check.CheckResult
import app.brinerix.intellij.check.StyleOutcome
import app.brinerix.intellij.check.TestOutcome
import app.brinerix.intellij.dev.FakeCodeTasksApi
import app.brinerix.intellij.project.CourseMarker
import app.brinerix.intellij.util.Zips
import app.brinerix.intellij.util.brinerixJson
import com.intellij.ide.impl.ProjectUtil
import com.intellij.idea.StartupUtil
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

class DevCourse private constructor(val project: Project, val root: Path) {

    val session: CourseSession get() = CourseSession.get(project)

    fun task(taskKey: String): TaskDto = session.tree!!.tasks.first { it.taskKey == taskKey }

    /** Selects the task and waits until its bundle is on disk and shown. */
    fun open(taskKey: String): TaskDto = task(taskKey).also { t ->
        session.selectTask(t)
        await("download of $taskKey") { session.view?.task?.taskKey == taskKey && session.view?.downloaded == true }
    }

    companion object {
        const val COURSE = "dev-course-java"

        /** A dev-mode IDE with fresh config and system folders under [dir], signed in to the first school. */
        fun signedIn(dir: Path): AuthService {
            System.setProperty("idea.config.path", dir.resolve("config").toString())
            System.setProperty("idea.system.path", dir.resolve("system").toString())
            System.setProperty("brinerix.dev", "true")
            StartupUtil.start()
            val auth = AuthService.get()
            auth.signIn()
            auth.selectTenant(auth.account!!.memberships.first().tenantId)
            return auth
        }

        fun start(dir: Path): DevCourse {
            val auth = signedIn(dir)
            val account = auth.account!!
            val root = Files.createDirectories(dir.resolve("java-basics"))
            Zips.unzip(FakeCodeTasksApi.instance.project(COURSE), root)
            CourseMarker.write(root, CourseMarker(auth.tenantId!!, COURSE, account.userId, "test-instance", "java-basics", "Java Basics"))
            val course = DevCourse(ProjectUtil.openOrImport(root, null, true)!!, root)
            await("course tree") { course.session.load == CourseSession.Load.READY && course.session.tree != null }
            return course
        }

        /** Records a submission of [files] (paths under src/main/) on the dev backend, as the plugin submits it. */
        fun submitted(assignmentId: String, files: Map<String, String>, tests: List<TestOutcome>): String {
            val api = FakeCodeTasksApi.instance
            val result = CheckResult(api.startCheck(assignmentId).checkId, "1", Instant.now().toString(), tests, null, StyleOutcome.notParsed())
            val zip = Zips.zipEntries(files.mapValues { it.value.toByteArray() })
            return api.submit(assignmentId, zip, brinerixJson.encodeToString(CheckResult.serializer(), result)).submissionId
        }

        fun await(what: String, seconds: Int = 30, condition: () -> Boolean) {
            val end = System.nanoTime() + seconds * 1_000_000_000L
            while (!condition()) {
                check(System.nanoTime() < end) { "timed out waiting for $what" }
                Thread.sleep(50)
            }
        }
    }
}
