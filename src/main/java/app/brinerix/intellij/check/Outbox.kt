/*
 * Application-level service that owns one OutboxStore under the IDE system directory, reached
 * through a static accessor that also supplies random IDs.
 */
package app.brinerix.intellij.check

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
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
        fun get(): OutboxStore {
            // getService returns null when the service cannot be resolved, and the exception then
            // reports the class loader and current client.
            val service = ApplicationManager.getApplication().getService(Outbox::class.java)
                ?: throw RuntimeException("Cannot find service ${Outbox::class.java.name} (classloader=${Outbox::class.java.classLoader}, client=${ClientId.currentOrNull})")
            return service.store
        }
        // Returns a random UUID string, 36 characters long.
        fun newId(): String = UUID.randomUUID().toString()
    }
}
