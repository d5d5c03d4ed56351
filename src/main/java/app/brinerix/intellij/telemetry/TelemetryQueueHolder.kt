/*
 * Exposes one application-wide TelemetryQueue under the IDE system directory, so every caller of
 * get shares the same outbox and the same lock.
 */
package app.brinerix.intellij.telemetry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path

/** App-level holder of the shared on-disk telemetry outbox. */
@Service(Service.Level.APP)
class TelemetryQueueHolder {
    val queue = TelemetryQueue(Path.of(PathManager.getSystemPath(), "brinerix", "telemetry"))

    companion object {
        fun get(): TelemetryQueue = ApplicationManager.getApplication().service<TelemetryQueueHolder>().queue
    }
}
