/*
 * Shows a launch brand on black for three seconds, then swaps to the app navigation, with a
 * remembered flag, flipped once by an effect, driving the switch.
 */
package com.norvito.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

/**
 * Launch brand screen: full-bleed brand for 3 seconds, then navigation.
 */
val launchOrNavigationLambda: @Composable () -> Unit = {
    var showLaunchBrand by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once per entry into composition, so recomposition does
        // not restart the timer; leaving composition cancels the delay before the flag flips.
        delay(3000L)
        showLaunchBrand = false
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (showLaunchBrand) {
            DebflixLaunchBrand()
        } else {
            AppNavigation()
        }
    }
}
