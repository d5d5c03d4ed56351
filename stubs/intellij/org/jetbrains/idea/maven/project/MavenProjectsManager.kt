/* Stand-in for the IntelliJ Platform's Maven support: a re-import request is only counted. */
package org.jetbrains.idea.maven.project

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class MavenProjectsManager {
    @Volatile var updateRequests = 0
        private set

    fun forceUpdateAllProjectsOrFindAllAvailablePomFiles() {
        updateRequests++
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): MavenProjectsManager = project.service()
    }
}
