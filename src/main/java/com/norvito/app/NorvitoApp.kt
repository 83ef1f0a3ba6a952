/*
 * Wraps the app in a Material 3 dark colour scheme with a pink primary and black background and
 * surface. It also provides a logo screen centred on black for startup, while
 * launchOrNavigationLambda decides what runs inside the theme.
 */
package com.norvito.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The app's dark theme around the launch brand and the navigation graph.
 */
@Composable
fun NorvitoApp() {
    // Colours not set here keep the dark scheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFEB5363),
            background = Color.Black,
            surface = Color.Black,
        )
    ) {
        launchOrNavigationLambda()
    }
}

/**
 * The brand centred on black, shown while the app starts.
 */
@Composable
fun DebflixLaunchBrand() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The contentDescription lets screen readers announce the app name for the logo.
        Image(
            painter = painterResource(R.drawable.debflix_logo),
            contentDescription = "NorviTo",
            modifier = Modifier.size(160.dp),
        )
    }
}
