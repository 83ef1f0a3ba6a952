/*
 * Fixed ARGB colour palette for the settings screens. IconBackground is Accent at 15% alpha, so
 * changing Accent also changes it.
 */
package com.norvito.app.settings.ui

import androidx.compose.ui.graphics.Color

object SettingsColors {
    val Background = Color(0xFF000000)
    val Card = Color(0xFF151515)
    val Divider = Color(0x22FFFFFF)
    val TextPrimary = Color.White
    val TextSecondary = Color(0xFFB0B0B0)
    val Accent = Color(0xFF8B5CF6)
    val IconBackground = Accent.copy(alpha = 0.15f)
    val Success = Color(0xFF4CAF50)
    val Warning = Color(0xFFFF9800)
    val Error = Color(0xFFE53935)
}
