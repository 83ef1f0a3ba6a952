/*
 * Fixed dp values for the padding, corner radii, spacing and icon sizes that settings cards, icons
 * and dividers share.
 */
package com.norvito.app.settings.ui

import androidx.compose.ui.unit.dp

object SettingsDimensions {
    val ScreenPadding = 20.dp
    val CardRadius = 18.dp
    val CardPadding = 18.dp
    val ItemSpacing = 16.dp
    val SectionSpacing = 28.dp
    val IconSize = 42.dp
    val IconRadius = 12.dp
    val DividerThickness = 1.dp
}
