/*
 * Describes one settings menu entry: its title, subtitle, icon and navigation route, plus an
 * adminOnly flag that defaults to false.
 */
package com.norvito.app.settings.model

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsMenu(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val route: String,
    val adminOnly: Boolean = false
)
