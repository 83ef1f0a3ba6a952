package com.norvito.app.ui.details

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Fixed at 18dp with white at 85% alpha; the null description leaves it unannounced by screen
 * readers.
 */
private val downloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.85f)
    )
}
