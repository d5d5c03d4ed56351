/*
 * Stand-in for the IntelliJ Platform: SDKs. JavaSdk finds JDK homes in JAVA_HOME and /usr/lib/jvm and
 * reads their version from the `release` file; ProjectJdkTable keeps the SDKs it is given.
 */
package com.intellij.openapi.projectRoots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface SdkTypeId {
    val name: String
    fun getVersionString(sdkHome: String): String?
}

class Sdk(val name: String, val homePath: String?, val versionString: String?, val sdkType: SdkTypeId)

class JavaSdk private constructor() : SdkTypeId {
    override val name = "JavaSDK"

    fun suggestHomePaths(project: Project?): List<String> {
        val jvms = File("/usr/lib/jvm").listFiles()?.sortedBy { it.name }?.map { it.path }.orEmpty()
        return (listOfNotNull(System.getenv("JAVA_HOME")) + jvms)
            .filter { File(it, "bin/java").exists() }
            .distinctBy { File(it).canonicalPath }
    }

    /** JAVA_VERSION of the home's `release` file, e.g. "25.0.3". */
    override fun getVersionString(sdkHome: String): String? = File(sdkHome, "release").takeIf { it.isFile }
        ?.readLines()?.firstOrNull { it.startsWith("JAVA_VERSION=") }?.substringAfter('=')?.trim('"')

    companion object {
        private val instance = JavaSdk()
        @JvmStatic fun getInstance() = instance
    }
}

class ProjectJdkTable {
    private val sdks = CopyOnWriteArrayList<Sdk>()

    fun getSdksOfType(type: SdkTypeId): List<Sdk> = sdks.filter { it.sdkType == type }

    fun addJdk(sdk: Sdk) {
        sdks += sdk
    }

    companion object {
        @JvmStatic fun getInstance(): ProjectJdkTable = service()
    }
}
