/* Stand-in for the IntelliJ Platform: the IDE's main class. It starts the IDE with the plugin and opens the project folder given as argument, else the welcome frame. */
package com.intellij.idea

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.wm.impl.WelcomeFrame
import java.nio.file.Path
import javax.swing.SwingUtilities

object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        StartupUtil.start()
        if (args.isNotEmpty()) ProjectUtil.openOrImport(Path.of(args[0]), null, true)
        else SwingUtilities.invokeLater { WelcomeFrame.show() }
    }
}
