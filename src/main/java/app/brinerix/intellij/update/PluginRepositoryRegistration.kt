/*
 * Runs the one-time repository registration when the IDE's application frame is created.
 */
package app.brinerix.intellij.update

import com.intellij.ide.AppLifecycleListener

class PluginRepositoryRegistration : AppLifecycleListener {
    override fun appFrameCreated(commandLineArgs: List<String>) = PluginRepository.ensureRegistered()
}
