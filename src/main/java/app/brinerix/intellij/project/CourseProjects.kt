/*
 * Maps courses to project folders under a projects root and creates missing ones. A scan reads
 * each subfolder's CourseMarker, keeps those of the signed-in account and caches them in one
 * volatile pair of user id and map. cached() reads that pair without disk access, and create()
 * adds new folders to it through remember(). openOrCreate() opens a found folder or runs create()
 * as a background task, then opens the result on the UI thread. The creating set allows one
 * creation per course at a time, and the changed callback fires when a creation starts and when it
 * ends.
 */
package app.brinerix.intellij.project

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiErrors
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.lang.LanguageAdapter
import app.brinerix.intellij.util.Zips
import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

@Service(Service.Level.APP)
class CourseProjects {

    /**
     * Read on every access, so a change to the brinerix.projects.root system property applies to the
     * next scan.
     */
    val root: Path get() = Path.of(System.getProperty("brinerix.projects.root")
        ?: "${System.getProperty("user.home")}/IdeaProjects/brinerix")

    /** This account's project dir for the course, rescanning the projects root. */
    fun find(courseId: String): Path? = scan()[courseId]

    /**
     * Last scan result for the current account, without touching the disk.
     * Ignored when it belongs to another account.
     */
    fun cached(courseId: String): Path? {
        val userId = AuthService.get().account?.userId ?: return null
        val (scannedUserId, map) = scanned ?: return null
        return if (scannedUserId == userId) map[courseId] else null
    }

    /** Rescans the projects root, replacing the cached result. */
    fun rescan() { scan() }

    /**
     * The pair is always replaced whole, never mutated, so a reader on another thread sees a
     * matching user id and map.
     */
    @Volatile
    private var scanned: Pair<String, Map<String, Path>>? = null

    /** Scans the projects root for this account's course markers and caches the result. */
    private fun scan(): Map<String, Path> {
        val userId = AuthService.get().account?.userId ?: return emptyMap()
        // Sorting makes duplicates deterministic: if "algo" and "algo-2" carry the same course id,
        // distinctBy keeps "algo".
        val found = if (!Files.isDirectory(root)) emptyMap()
            else root.listDirectoryEntries().filter { it.isDirectory() }.sorted()
                .mapNotNull { dir -> CourseMarker.read(dir)?.takeIf { it.userId == userId }?.let { it.courseId to dir } }
                .distinctBy { it.first }
                .toMap()
        // Stored even when empty, so a later cached() call for this account returns null instead
        // of an older result.
        scanned = userId to found
        return found
    }

    private fun remember(courseId: String, dir: Path) {
        val userId = AuthService.get().account?.userId ?: return
        // Entries of another account are dropped, not merged.
        val current = scanned?.takeIf { it.first == userId }?.second ?: emptyMap()
        scanned = userId to current + (courseId to dir)
    }

    private val creating = ConcurrentHashMap.newKeySet<String>()

    /** A project for this course is being downloaded and created. */
    fun isCreating(courseId: String): Boolean = creating.contains(courseId)

    /** Opens the course project, creating it first in the background when it doesn't exist yet. */
    fun openOrCreate(course: CourseDto, from: Project?, changed: () -> Unit = {}) {
        // Checked before the disk scan, so a click during creation neither rescans nor opens
        // anything.
        if (isCreating(course.courseId)) return
        find(course.courseId)?.let { open(it, from); return }
        // add() returns false when a concurrent call has already claimed the course.
        if (!creating.add(course.courseId)) return
        // Lets callers refresh state while isCreating() is true; onFinished calls it again after
        // removal.
        changed()
        ProgressManager.getInstance().run(object : Task.Backgroundable(from, BrinerixBundle.message("project.creating", course.title), true) {
            override fun run(indicator: ProgressIndicator) {
                val dir = create(course, indicator)
                // Opening a project must happen on the UI thread, so the background task hands off
                // here.
                ApplicationManager.getApplication().invokeLater {
                    open(dir, from)
                    AiAssistanceOffer.propose(null)
                }
            }
            override fun onThrowable(error: Throwable) {
                thisLogger().warn("Brinerix: creating the project of ${course.courseId} failed", error)
                NotificationGroupManager.getInstance().getNotificationGroup("Brinerix")
                    .createNotification(BrinerixBundle.message("project.create.failed", ApiErrors.text(error)),
                        NotificationType.ERROR)
                    .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("action.retry")) {
                        // The retry can start again because onFinished has already removed the
                        // course from creating.
                        openOrCreate(course, from, changed)
                    }).notify(from)
            }
            override fun onFinished() { creating.remove(course.courseId); changed() }
        })
    }

    /**
     * Downloads the course project zip, unzips it into a folder named after the course key,
     * writes the marker and .gitignore and prepares the project. Blocks; call it off the UI thread.
     */
    fun create(course: CourseDto, indicator: ProgressIndicator): Path {
        val auth = AuthService.get()
        // These errors reach onThrowable and show up as the failure notification.
        val account = auth.account ?: error("not signed in")
        val tenant = auth.tenantId ?: error("no school selected")

        indicator.text = BrinerixBundle.message("project.downloading")
        val zip = CodeTasksApi.get().project(course.courseId)

        // Folder name is the course key from course.yaml, falling back to the course id.
        val courseYaml = Zips.readEntries(zip)["course.yaml"]
            ?.toString(Charsets.UTF_8).orEmpty()
        // Only lowercase letters, digits and hyphens pass, so a key such as "Java Basics" falls
        // back to the course id.
        val courseKey = yamlValue(courseYaml, "courseKey")
            ?.takeIf { it.matches(Regex("[a-z0-9-]+")) } ?: course.courseId
        val language = yamlValue(courseYaml, "language") ?: "java-maven"

        // Never reuses an existing folder, so a second download of a course gets a new folder.
        val dir = freeDir(courseKey)
        Files.createDirectories(dir)
        Zips.unzip(zip, dir)

        CourseMarker.write(dir, CourseMarker(
            tenant = tenant, courseId = course.courseId, userId = account.userId,
            instanceId = UUID.randomUUID().toString(), courseKey = courseKey,
            title = course.title, language = language,
        ))

        // Replaces any .gitignore that came from the zip.
        Files.writeString(dir.resolve(".gitignore"), "target/\n.idea/\n.brinerix/tasks/\n")

        // The project is opened by code, so mark it trusted explicitly.
        TrustedProjects.setProjectTrusted(dir, true)
        // Lets cached() return the new folder before the next rescan.
        remember(course.courseId, dir)

        // Per-language preparation.
        indicator.text = BrinerixBundle.message("project.dependencies")
        // Languages without an adapter get no preparation step.
        LanguageAdapter.forLanguage(language)?.prepareNewProject(dir, indicator)
        return dir
    }

    fun open(dir: Path, from: Project?) {
        ProjectUtil.openOrImport(dir, null, from != null)
    }

    private fun freeDir(courseKey: String): Path {
        val base = root.resolve(courseKey)
        if (!base.exists()) return base
        var i = 2
        var dir = root.resolve("$courseKey-${i++}")
        // With "algo" and "algo-2" present, this returns "algo-3"; the post-increment makes the
        // first candidate suffix 2.
        while (dir.exists()) dir = root.resolve("$courseKey-${i++}")
        return dir
    }

    companion object {
        fun get(): CourseProjects = service()

        /**
         * Takes the first line that starts with "key:" after trimming, at any indentation. For the
         * line `courseKey: "algo-1"` it returns algo-1; an empty value gives null.
         */
        fun yamlValue(yaml: String, key: String): String? =
            yaml.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("$key:") }
                ?.substringAfter(':')?.trim()?.trim('"', '\'')?.ifEmpty { null }
    }
}
