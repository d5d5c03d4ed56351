package app.brinerix.intellij.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** App-level service wrapping [BrinerixSettingsState], plus the effective endpoint
 *  accessors. */
@Service(Service.Level.APP)
@State(name = "BrinerixSettings", storages = [Storage("brinerix.xml")])
class BrinerixSettings : SimplePersistentStateComponent<BrinerixSettingsState>(BrinerixSettingsState()) {

    /** Dev mode: the `-Dbrinerix.dev` JVM property, when set, overrides the
     *  stored value; read at call time. */
    val isDevMode: Boolean
        get() = System.getProperty("brinerix.dev")?.toBoolean() ?: state.devMode

    /** Effective REST base (no trailing slash). */
    val apiBaseUrl: String
        get() = (state.apiBaseUrl ?: BrinerixSettingsState.DEFAULT_API).trimEnd('/')

    /** Code-tasks REST base: apiBaseUrl + /code-tasks. */
    val codeTasksBaseUrl: String
        get() = "$apiBaseUrl/code-tasks"

    /** Effective Keycloak base URL (no trailing slash). */
    val keycloakUrl: String
        get() = (state.keycloakUrl ?: BrinerixSettingsState.DEFAULT_KEYCLOAK).trimEnd('/')

    /**
     * Falls back to "brinerix" only when the stored realm is null.
     */
    val realm: String get() = state.realm ?: "brinerix"

    val clientId: String get() = state.clientId ?: "brinerix-intellij"

    companion object {
        /**
         * Returns the single application-level instance managed by the platform.
         */
        fun get(): BrinerixSettings = service<BrinerixSettings>()
    }
}
