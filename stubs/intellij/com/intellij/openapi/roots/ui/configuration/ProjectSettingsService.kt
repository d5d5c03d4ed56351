/* Stand-in for the IntelliJ Platform: the project settings, here the settings dialog with the plugin's configurables. */
package com.intellij.openapi.roots.ui.configuration

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

class ProjectSettingsService private constructor(private val project: Project) {
    fun openProjectSettings() = ShowSettingsUtil.getInstance().showSettingsDialog(project)

    companion object {
        @JvmStatic fun getInstance(project: Project) = ProjectSettingsService(project)
    }
}
