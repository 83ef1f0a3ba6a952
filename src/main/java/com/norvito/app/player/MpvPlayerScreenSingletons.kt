/*
 * Keeps two shared composable lambdas for the player screen, each drawing a white 20 dp Material
 * icon with a content description.
 */
package com.norvito.app.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object MpvPlayerScreenSingletons {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back", Modifier.size(20.dp), tint = Color.White)
    }
    /**
     * The share glyph serves the cast or external player action, and its description names both.
     */
    val castIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Cast / External Player", Modifier.size(20.dp), tint = Color.White)
    }
}
