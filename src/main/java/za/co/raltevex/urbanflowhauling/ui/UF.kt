package za.co.raltevex.urbanflowhauling.ui

import androidx.compose.ui.graphics.Color

/** Brand colour palette. */
object UF {
    /**
     * Values are 0xAARRGGBB; the leading FF makes every colour fully opaque. Navy is also the
     * theme's secondary colour.
     */
    val Navy        = Color(0xFF0B1F4B)
    /**
     * Green is the theme's primary colour and Bg its background, so changes here also recolour
     * Material components.
     */
    val Green       = Color(0xFF00B064)
    val GreenBright = Color(0xFF22c55e)
    val GreenSoft   = Color(0xFFEBF4EE)
    val GreenBorder = Color(0xFFD3EEDC)
    val Blue        = Color(0xFF0471FF)
    val Red         = Color(0xFFE11D2E)
    val RedSoft     = Color(0xFFFDECEC)
    val Amber       = Color(0xFFD97706)
    val AmberSoft   = Color(0xFFFFF4E0)
    val Bg          = Color(0xFFFAFAFA)
    val Tile        = Color(0xFFFFFFFF)
    val TileBorder  = Color(0xFFE6EAF1)
    val Text        = Color(0xFF111827)
    val Muted       = Color(0xFF5B6475)
    val Panel       = Color(0xFF0A2540)
    val PanelLine   = Color(0xFF2A4573)
    val PanelChip   = Color(0xFF2E4658)
    val NavOff      = Color(0xFF8A93A3)
    val TileBg      = Color(0xFFF5F6FA)
    val VehicleCard = Color(0xFFF2F5F9)
    val BadgeBg     = Color(0xFFDBF2E6)
    val BadgeText   = Color(0xFF053213)
    val PillBg      = Color(0xFFE7F4ED)
    val SosRed      = Color(0xFFE01116)
}
