package com.norvito.app.ui.details

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * All three hero icons use a fixed white tint, not the theme's content color.
 */
private val trailerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Movie, contentDescription = "Trailer", tint = Color.White)
}

private val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White)
}

/**
 * Each top-level val is created once, so every caller shares one lambda instance.
 */
private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = null, tint = Color.White)
}
