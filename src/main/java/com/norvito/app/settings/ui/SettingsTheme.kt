/*
 * Wraps content in a MaterialTheme that reuses the enclosing theme's colour scheme, typography and
 * shapes, so it adds no styling of its own.
 */
package com.norvito.app.settings.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun NorviToSettingsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = content
    )
}
