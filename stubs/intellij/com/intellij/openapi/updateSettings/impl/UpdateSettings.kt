/* Stand-in for the IntelliJ Platform: update settings; the custom plugin hosts are kept in memory. */
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

class UpdateSettings {
    val storedPluginHosts: MutableList<String> = CopyOnWriteArrayList()

    companion object {
        @JvmStatic fun getInstance(): UpdateSettings = service()
    }
}
