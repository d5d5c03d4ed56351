/*
 * Settings page (job 2): BrinerixConfigurable shows the stored settings, and apply stores the edits
 * in BrinerixSettings, persisted for the next start: text is trimmed, a cleared field stores null
 * and so falls back to the default.
 */
package app.brinerix.intellij.settings

import app.brinerix.intellij.shown
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BrinerixConfigurableTest {

    @Test
    fun `the page shows the stored settings and apply persists the edits`() {
        System.setProperty("idea.config.path", Files.createTempDirectory("settings-test").toString())
        val page = BrinerixConfigurable()
        val panel = page.createComponent()
        page.reset()
        val (api, keycloak, realm) = panel.shown().filterIsInstance<JTextField>()
        val dev = panel.shown().filterIsInstance<JCheckBox>().single()
        assertEquals(listOf(BrinerixSettingsState.DEFAULT_API, BrinerixSettingsState.DEFAULT_KEYCLOAK, "brinerix"), listOf(api.text, keycloak.text, realm.text))
        assertFalse(dev.isSelected)
        assertFalse(page.isModified())

        api.text = " http://127.0.0.1:8080/api/v1/ "
        realm.text = ""
        dev.isSelected = true
        assertTrue(page.isModified())
        page.apply()
        assertNull(BrinerixSettings.get().state.realm)

        // A new instance reads the stored file, as the next start of the IDE does.
        val stored = BrinerixSettings()
        assertEquals("http://127.0.0.1:8080/api/v1/", stored.state.apiBaseUrl)
        assertEquals("http://127.0.0.1:8080/api/v1", stored.apiBaseUrl)
        assertEquals("brinerix", stored.realm)
        assertEquals(BrinerixSettingsState.DEFAULT_KEYCLOAK, stored.keycloakUrl)
        assertTrue(stored.isDevMode)
    }
}
