/*
 * Application-level service that owns one OutboxStore under the IDE system directory, reached
 * through a static accessor that also supplies random IDs.
 */
package app.brinerix.intellij.check

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Path
import java.util.UUID

/**
 * Holds the on-disk outbox store under the IDE system path.
 */
@Service(Service.Level.APP)
class Outbox {
    /**
     * Created once per service instance, so every caller of get shares this store.
     */
    val store: OutboxStore = OutboxStore(
        Path.of(PathManager.getSystemPath(), "brinerix", "outbox")
    )

    companion object {
        fun get(): OutboxStore = service<Outbox>().store
        // Returns a random UUID string, 36 characters long.
        fun newId(): String = UUID.randomUUID().toString()
    }
}
