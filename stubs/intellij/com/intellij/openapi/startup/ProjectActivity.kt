/* Stand-in for the IntelliJ Platform: an activity run after a project opens (ProjectUtil runs them). */
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
