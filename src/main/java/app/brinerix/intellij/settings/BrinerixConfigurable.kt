/*
 * Builds the settings page whose fields read from and write back to the persisted BrinerixSettings
 * state. The panel loads current values into the fields and writes edited values back into the
 * same state object. Null stored strings show as empty fields, and edited text is trimmed before
 * it is stored.
 */
package app.brinerix.intellij.settings

import app.brinerix.intellij.BrinerixBundle
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

/** Settings page: API and Keycloak endpoints, realm, plus the dev-mode toggle. */
class BrinerixConfigurable : BoundConfigurable(BrinerixBundle.message("settings.title")) {

    /**
     * Fetched again on every access, so each binding reads and writes the live application-level
     * state rather than a copy taken at construction.
     */
    private val state get() = BrinerixSettings.get().state

    override fun createPanel(): DialogPanel = panel {
        row(BrinerixBundle.message("settings.api")) {
            // The URL is stored exactly as typed, apart from trimming, and BrinerixSettings strips
            // any trailing slash when it reads the value.
            textField().align(AlignX.FILL)
                .bindText({ state.apiBaseUrl ?: "" }, { state.apiBaseUrl = it.trim() })
        }
        row(BrinerixBundle.message("settings.keycloak")) {
            textField().align(AlignX.FILL)
                .bindText({ state.keycloakUrl ?: "" }, { state.keycloakUrl = it.trim() })
        }
        row(BrinerixBundle.message("settings.realm")) {
            textField().bindText({ state.realm ?: "" }, { state.realm = it.trim() })
        }
        row {
            // This changes only the stored flag: if the brinerix.dev JVM property is set,
            // BrinerixSettings.isDevMode still reports the property's value.
            checkBox(BrinerixBundle.message("settings.dev"))
                .bindSelected({ state.devMode }, { state.devMode = it })
                .comment(BrinerixBundle.message("settings.dev.comment"))
        }
    }
}
