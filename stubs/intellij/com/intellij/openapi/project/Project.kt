/*
 * Stand-in for the IntelliJ Platform: an open project folder with its services and message bus
 * (a child of the application's bus), and the list of open projects.
 */
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.messages.MessageBusImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(dir: Path) : ComponentManager {
    val name: String = dir.fileName.toString()
    val basePath: String = FileUtil.toSystemIndependentName(dir.toString())
    override val messageBus = MessageBusImpl(ApplicationManager.getApplication().messageBus)
    private val services = ServiceContainer(this)

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

    override fun dispose() = messageBus.dispose()

    override fun toString() = "Project(name=$name, basePath=$basePath)"
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    internal fun add(project: Project) {
        projects += project
    }

    /** Removes the project from the open ones and disposes it (its Disposable services, its bus connections). */
    fun closeProject(project: Project) {
        if (projects.remove(project)) Disposer.dispose(project)
    }

    companion object {
        private val instance = ProjectManager()
        @JvmStatic fun getInstance() = instance
    }
}
