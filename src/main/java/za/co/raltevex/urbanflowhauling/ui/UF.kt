/*
 * Holds the app's fixed colours as opaque ARGB constants in one singleton, read directly by
 * composables and, for green, navy and bg, fed into the Material colour scheme.
 */
package za.co.raltevex.urbanflowhauling.ui

import androidx.compose.ui.graphics.Color

/** Brand colour palette. */
object UF {
    /**
     * Also the theme's secondary colour and the fill of BackBar, so editing it changes both.
     */
    val navy        = Color(0xFF0B1F4B)
    /**
     * Green is the theme's primary colour and bg its background, so changes here also recolour
     * Material components.
     */
    val green       = Color(0xFF00B064)
    val greenBright = Color(0xFF22c55e)
    val greenSoft   = Color(0xFFEBF4EE)
    val greenBorder = Color(0xFFD3EEDC)
    val blue        = Color(0xFF0471FF)
    val red         = Color(0xFFE11D2E)
    val redSoft     = Color(0xFFFDECEC)
    val amber       = Color(0xFFD97706)
    val amberSoft   = Color(0xFFFFF4E0)
    val bg          = Color(0xFFFAFAFA)
    /**
     * Same opaque white as Color.White, but the theme surface and CardBox use Color.White
     * directly, so changing this leaves them unchanged.
     */
    val tile        = Color(0xFFFFFFFF)
    val tileBorder  = Color(0xFFE6EAF1)
    val text        = Color(0xFF111827)
    val muted       = Color(0xFF5B6475)
    val panel       = Color(0xFF0A2540)
    val panelLine   = Color(0xFF2A4573)
    val panelChip   = Color(0xFF2E4658)
    val navOff      = Color(0xFF8A93A3)
    val tileBg      = Color(0xFFF5F6FA)
    val vehicleCard = Color(0xFFF2F5F9)
    val badgeBg     = Color(0xFFDBF2E6)
    val badgeText   = Color(0xFF053213)
    val pillBg      = Color(0xFFE7F4ED)
    val sosRed      = Color(0xFFE01116)

}
