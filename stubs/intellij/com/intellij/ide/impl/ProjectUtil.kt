/*
 * Stand-in for the IntelliJ Platform: opening a project folder. It creates the project (or returns
 * the open one), shows its frame in front unless headless, then runs the plugin's postStartupActivity
 * entries for a new project.
 */
package com.intellij.ide.impl

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.wm.impl.ProjectFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.file.Path

object ProjectUtil {

    @JvmStatic
    fun openOrImport(path: String, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? =
        openOrImport(Path.of(path), projectToClose, forceOpenInNewFrame)

    @JvmStatic
    fun openOrImport(path: Path, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
        val dir = path.toAbsolutePath().normalize()
        val manager = ProjectManager.getInstance()
        val (project, isNew) = synchronized(manager) {
            manager.openProjects.firstOrNull { it.basePath == FileUtil.toSystemIndependentName(dir.toString()) }?.let { it to false }
                ?: (Project(dir).also { manager.add(it) } to true)
        }
        val app = ApplicationManager.getApplication()
        if (!app.isHeadlessEnvironment) app.invokeAndWait { ProjectFrame.open(project) }
        if (!isNew) return project
        val activities = PluginXml.extensions("com.intellij.postStartupActivity")
            .map { PluginXml.newInstance(it.getAttribute("implementation")) as ProjectActivity }
        CoroutineScope(Dispatchers.Default).launch {
            for (activity in activities) {
                try {
                    activity.execute(project)
                } catch (e: Throwable) {
                    Logger.getInstance(ProjectUtil::class.java).error("Startup activity failed: ${activity.javaClass.name}", e)
                }
            }
        }
        return project
    }
}
