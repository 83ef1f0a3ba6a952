/*
 * Renders a full-screen column styled for settings whose only child is one bold title line.
 */
package com.norvito.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.ui.SettingsColors
import com.norvito.app.settings.ui.SettingsDimensions

/** A screen that shows only its title, used by the admin settings routes. */
@Composable
fun SettingsPlaceholderScreen(title: String) {
    // Modifier order matters: background comes before statusBarsPadding, so the fill reaches
    // behind the status bar while the title is pushed below it and then inset by the screen
    // padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SettingsColors.Background)
            .statusBarsPadding()
            .padding(SettingsDimensions.ScreenPadding)
    ) {
        // The 24.sp bold title matches the style SettingsHeader uses, without its back arrow.
        Text(title, color = SettingsColors.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
