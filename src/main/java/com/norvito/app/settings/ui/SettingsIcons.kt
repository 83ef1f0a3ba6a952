/*
 * Maps each settings section to an icon from the Material filled set. Screens then pick an icon by
 * section name, and the icon for a section can be changed in one place.
 */
package com.norvito.app.settings.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync

object SettingsIcons {
    /**
     * Icons.Default is an alias for Icons.Filled. Each filled import above brings in the extension
     * property that one of these lines reads.
     */
    val Profile = Icons.Default.AccountCircle
    val Debrid = Icons.Default.Key
    val Addons = Icons.Default.Extension
    val Playback = Icons.Default.PlayCircle
    val Appearance = Icons.Default.Palette
    val Notifications = Icons.Default.Notifications
    val Integrations = Icons.Default.Sync
    val Storage = Icons.Default.Storage
    val About = Icons.Default.Info
    val Legal = Icons.Default.Policy
    val Admin = Icons.Default.AdminPanelSettings
}
