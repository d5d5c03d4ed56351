/*
 * Picks a Java SDK with feature version 25 or newer, both for the IDE project and for tools the
 * plugin launches. A missing or unparseable version string counts as 0 and is rejected. javaHome
 * only reads state. ensureJdk may register a JDK found on disk, then assigns it to the project in
 * a later write action, or else shows a warning linking to project settings.
 */
package app.brinerix.intellij.java

import app.brinerix.intellij.BrinerixBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.SdkConfigurationUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.roots.ui.configuration.ProjectSettingsService
import com.intellij.util.lang.JavaVersion

object JdkSetup {

    /**
     * Compared with JavaVersion.feature, so 25.0.1 qualifies and 21 does not.
     */
    private const val REQUIRED = 25

    /**
     * The JDK home used when the plugin itself launches tools: a suitable project SDK,
     * else the newest suitable registered JDK, else the `brinerix.java.home` system
     * property or the JAVA_HOME environment variable.
     */
    fun javaHome(project: Project?): String? {
        val sdk = if (project != null) {
            val projectSdk = ProjectRootManager.getInstance(project).projectSdk
            // An unsuitable project SDK is never returned; the registered JDKs are searched
            // instead.
            if (projectSdk != null && isSuitable(projectSdk)) projectSdk else findRegistered()
        } else {
            findRegistered()
        }
        // An SDK without a home path also falls through to the system property, then to the
        // environment variable.
        return sdk?.homePath ?: System.getProperty("brinerix.java.home") ?: System.getenv("JAVA_HOME")
    }

    /**
     * Make sure the project has a Project SDK ≥ 25, registering one if needed;
     * otherwise notify the user.
     */
    fun ensureJdk(project: Project) {
        val current = ProjectRootManager.getInstance(project).projectSdk
        // A suitable SDK already set is kept, even if a newer one is registered.
        if (current != null && isSuitable(current)) return

        val sdk = findRegistered() ?: registerFromDisk(project)
        if (sdk != null) {
            // Changing the project SDK needs a write action on the event thread, so ensureJdk
            // returns before the assignment happens.
            ApplicationManager.getApplication().invokeLater {
                WriteAction.run<RuntimeException> {
                    ProjectRootManager.getInstance(project).projectSdk = sdk
                }
            }
            return
        }

        // Reached only when no suitable JDK is registered or suggested on disk.
        NotificationGroupManager.getInstance().getNotificationGroup("Brinerix")
            .createNotification(
                BrinerixBundle.message("jdk.missing.title"),
                BrinerixBundle.message("jdk.missing.text"),
                NotificationType.WARNING,
            )
            .addAction(NotificationAction.createSimpleExpiring(BrinerixBundle.message("jdk.missing.action")) {
                // The action expires the notification once clicked.
                ProjectSettingsService.getInstance(project).openProjectSettings()
            })
            .notify(project)
    }

    private fun isSuitable(sdk: Sdk): Boolean =
        sdk.sdkType is JavaSdk && feature(sdk.versionString) >= REQUIRED

    private fun feature(versionString: String?): Int =
        versionString?.let { JavaVersion.tryParse(it) }?.feature ?: 0

    /**
     * Picks the highest feature version; on a tie, the first SDK in table order wins.
     */
    private fun findRegistered(): Sdk? =
        ProjectJdkTable.getInstance().getSdksOfType(JavaSdk.getInstance())
            .filter { isSuitable(it) }
            .maxByOrNull { feature(it.versionString) }

    /**
     * Registers the first JDK ≥ 25 among the home paths the IDE suggests.
     */
    private fun registerFromDisk(project: Project): Sdk? {
        // Takes the first qualifying path in the IDE's suggestion order, which need not be the
        // newest.
        val javaSdk = JavaSdk.getInstance()
        val home = javaSdk.suggestHomePaths(project)
            .firstOrNull { feature(javaSdk.getVersionString(it)) >= REQUIRED }
            ?: return null

        var created: Sdk? = null
        ApplicationManager.getApplication().invokeAndWait {
            // If createAndAddSDK returns null, the lambda leaves created null.
            created = SdkConfigurationUtil.createAndAddSDK(home, javaSdk) ?: return@invokeAndWait
        }
        return created
    }
}
