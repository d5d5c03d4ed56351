/* Stand-in for the IntelliJ Platform: creating an SDK for a home folder and adding it to the JDK table. */
package com.intellij.openapi.projectRoots.impl

import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId
import java.io.File

object SdkConfigurationUtil {
    @JvmStatic
    fun createAndAddSDK(sdkHome: String, sdkType: SdkTypeId): Sdk? {
        val version = sdkType.getVersionString(sdkHome) ?: return null
        return Sdk(File(sdkHome).name, sdkHome, version, sdkType).also { ProjectJdkTable.getInstance().addJdk(it) }
    }
}
