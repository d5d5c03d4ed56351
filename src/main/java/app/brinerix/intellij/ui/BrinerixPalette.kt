/*
 * Holds the colour tokens as light/dark pairs that serve both Swing, through JBColor, and HTML,
 * through CSS custom properties. cssVars picks one side of every pair for a given theme and keeps
 * declaration order. primaryBackground and primaryForeground check the current look-and-feel on
 * every call. In a high-contrast theme they swap the brand lime for the IDE's default-button
 * colours.
 */
package app.brinerix.intellij.ui

import com.intellij.ide.ui.LafManager
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI

import java.awt.Color

/**
 * UI color tokens, also exported as CSS variables.
 *
 * Light and dark values drop in unchanged; there is no high-contrast Brinerix
 * palette — only the primary fill uses a small high-contrast override.
 */
object BrinerixPalette {

    /** One token's light/dark hex pair. */
    class Shade(private val light: Int, private val dark: Int) {
        /** JBColor resolves against the IDE theme — light for light themes, dark for dark ones. */
        val color: JBColor = JBColor(light, dark)

        /** The right CSS `#rrggbb` for the theme being rendered. */
        fun hex(dark: Boolean): String = "#%06x".format(if (dark) this.dark else light)
    }

    /**
     * Each value is 0xRRGGBB. hex() formats it with "#%06x", so 0x20260A becomes "#20260a",
     * lower-case and padded to six digits.
     */
    val LIME = Shade(0xCBEE45, 0xD6F558)
    /**
     * Ink is the same in both themes, so text on the lime fill stays dark even in a dark IDE.
     */
    val LIME_INK = Shade(0x20260A, 0x20260A)
    val ACCENT_LINE = Shade(0x5B7A00, 0xD6F558)
    val OK = Shade(0x17692D, 0x5FB865)
    val OK_BG = Shade(0xE6F4EA, 0x253627)
    val BAD = Shade(0xB42A33, 0xEB8582)
    val BAD_BG = Shade(0xFBE9EA, 0x402929)
    val WARN = Shade(0x8A5703, 0xF2C55C)
    val WARN_BG = Shade(0xFDF3DC, 0x3D3424)
    val INFO = Shade(0x2558C4, 0x56A8F5)
    val INFO_BG = Shade(0xE8EFFE, 0x25324D)
    val PEND = Shade(0x7C298E, 0xF1BAFE)
    val PEND_BG = Shade(0xFDEBFF, 0x38213E)

    /** All 13 token pairs in stable --var order. */
    fun cssVars(dark: Boolean): Map<String, String> = linkedMapOf(
        "--lime" to LIME.hex(dark),
        "--lime-ink" to LIME_INK.hex(dark),
        "--accent-line" to ACCENT_LINE.hex(dark),
        "--ok" to OK.hex(dark),
        "--ok-bg" to OK_BG.hex(dark),
        "--bad" to BAD.hex(dark),
        "--bad-bg" to BAD_BG.hex(dark),
        "--warn" to WARN.hex(dark),
        "--warn-bg" to WARN_BG.hex(dark),
        "--info" to INFO.hex(dark),
        "--info-bg" to INFO_BG.hex(dark),
        "--pend" to PEND.hex(dark),
        "--pend-bg" to PEND_BG.hex(dark),
    )

    /** The active IDE look-and-feel looks like any high-contrast theme. */
    fun highContrast(): Boolean {
        // Any Throwable here, for example from a look-and-feel manager that is not ready yet,
        // falls through to false, and callers get the lime colours.
        try {
            // A null current theme also counts as not high contrast.
            val laf = LafManager.getInstance().currentUIThemeLookAndFeel ?: return false
            // Either test is enough: "HighContrast" without a space in the id, or "High Contrast"
            // with a space in the display name, both case-insensitive.
            return laf.id.contains("HighContrast", ignoreCase = true) ||
                laf.name.contains("High Contrast", ignoreCase = true)
        } catch (_: Throwable) { /* any failure → not high contrast */ }
        return false
    }

    /**
     * Primary fill (e.g. the "Controlled by" pill): brand lime normally,
     * IDE default-button fill in high contrast.
     */
    fun primaryBackground(): Color =
        if (highContrast()) JBUI.CurrentTheme.Button.defaultButtonColorStart()
        else LIME.color

    /** Foreground on [primaryBackground] (dark ink vs IDE default-button fg). */
    fun primaryForeground(): Color =
        if (highContrast()) JBUI.CurrentTheme.Button.defaultButtonForeground()
        else LIME_INK.color
}
