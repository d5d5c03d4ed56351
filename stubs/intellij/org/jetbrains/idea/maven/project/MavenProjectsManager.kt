/* Stand-in for the IntelliJ Platform's Maven support: a re-import request does nothing here. */
package org.jetbrains.idea.maven.project

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class MavenProjectsManager {
    fun forceUpdateAllProjectsOrFindAllAvailablePomFiles() {}

    companion object {
        @JvmStatic fun getInstance(project: Project): MavenProjectsManager = project.service()
    }
}
