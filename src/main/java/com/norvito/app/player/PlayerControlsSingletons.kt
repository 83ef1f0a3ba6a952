/*
 * Provides four reusable composable icon lambdas for player controls. Unlike the other icon
 * holders, these set no size and a null content description, so Icon's default size applies and
 * screen readers treat them as decorative.
 */
package com.norvito.app.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerControlsSingletons {
    val speedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Speed, contentDescription = null, tint = Color.White)
    }
    val volumeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.VolumeUp, contentDescription = null, tint = Color.White)
    }
    val subtitlesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Subtitles, contentDescription = null, tint = Color.White)
    }
    /**
     * Only this icon takes its tint from the current MaterialTheme primary color; the other three
     * stay white.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}
