/*
 * Mutable persisted settings bean, where each delegated property starts at the default given here.
 */
package app.brinerix.intellij.settings

import com.intellij.openapi.components.BaseState

/** Persisted plugin settings. */
class BrinerixSettingsState : BaseState() {
    var apiBaseUrl by string(DEFAULT_API)
    var keycloakUrl by string(DEFAULT_KEYCLOAK)
    /**
     * These realm and client-id literals repeat the null fallbacks in BrinerixSettings, so change
     * both places together.
     */
    var realm by string("brinerix")
    var clientId by string("brinerix-intellij")
    var devMode by property(false)

    /** Selected tenant code and course id; null until chosen. */
    var selectedTenant by string()
    var selectedCourseId by string()

    /** Whether the plugin update repository has already been added. */
    var updateRepositoryAdded by property(false)

    /**
     * Also used by BrinerixSettings as the fallback when a stored URL is null.
     */
    companion object {
        const val DEFAULT_API = "https://api.service.example/api/v1"
        const val DEFAULT_KEYCLOAK = "https://auth.service.example"
    }
}
