/*
 * Holds six fixed composable lambdas, each drawing one white 21 dp Material icon with its own
 * content description. Since they live in an object, callers can pass the same instance to a
 * composable slot every time instead of building a new lambda.
 */
package com.norvito.app.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Kotlin initializes this object once, on first access, so every read of a property returns the
 * same lambda instance.
 */
internal object BottomPlayerControlsSingletons {
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, "Settings", Modifier.size(21.dp), tint = Color.White)
    }
    val audioIcon: @Composable () -> Unit = {
        Icon(Icons.Default.VolumeUp, "Audio", Modifier.size(21.dp), tint = Color.White)
    }
    val subtitlesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Subtitles, "Subtitles", Modifier.size(21.dp), tint = Color.White)
    }
    /**
     * The fullscreen glyph stands for the aspect ratio control; accessibility services read the
     * description, not the icon name.
     */
    val aspectRatioIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Fullscreen, "Aspect Ratio", Modifier.size(21.dp), tint = Color.White)
    }
    val episodesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.List, "Episodes", Modifier.size(21.dp), tint = Color.White)
    }
    val sourcesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Movie, "Sources", Modifier.size(21.dp), tint = Color.White)
    }
}
