/*
 * Renders a scrollable About page on a black background: a header whose back action calls the
 * supplied callback, followed by rows with the build's version name and code and then entries for
 * documentation, bug reporting, contact, license and credits. The screen holds no state of its
 * own.
 */
package com.norvito.app.settings.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvito.app.BuildConfig
import com.norvito.app.settings.components.SettingsActionRow
import com.norvito.app.settings.components.SettingsHeader

@Composable
fun AboutScreen(
    onBackClick: () -> Unit
) {
    // Background is applied before the status-bar and navigation-bar padding, so black fills the
    // area behind the system bars while the content stays inset from them.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Each entry is a separate item, so spacedBy(14.dp) puts a gap between the header and
        // every row.
        item {
            SettingsHeader(
                title = "About NorviTo",
                onBackClick = onBackClick
            )
        }
        item {
            // VERSION_NAME comes from BuildConfig, which Gradle generates at build time, so it
            // always matches the installed build.
            SettingsActionRow(
                title = "Version",
                subtitle = BuildConfig.VERSION_NAME,
                actionLabel = "",
                onClick = {}
            )
        }
        item {
            // VERSION_CODE is an Int and must be turned into a String before it can be used as a
            // subtitle.
            SettingsActionRow(
                title = "Build",
                subtitle = BuildConfig.VERSION_CODE.toString(),
                actionLabel = "",
                onClick = {}
            )
        }
        item {
            SettingsActionRow(
                title = "Documentation",
                subtitle = "All documentation",
                actionLabel = "Docs",
                onClick = {}
            )
        }
        item {
            SettingsActionRow(
                title = "Report Bug",
                subtitle = "Found an issue?",
                actionLabel = "Report",
                onClick = {}
            )
        }
        item {
            SettingsActionRow(
                title = "Contact",
                subtitle = "Get in touch",
                actionLabel = "Contact",
                onClick = {}
            )
        }
        item {
            SettingsActionRow(
                title = "License",
                subtitle = "MIT License",
                actionLabel = "View",
                onClick = {}
            )
        }
        // spacedBy adds gaps only between items, so the space below this last row comes from the
        // 20.dp contentPadding.
        item {
            SettingsActionRow(
                title = "Credits",
                subtitle = "Open source",
                actionLabel = "View",
                onClick = {}
            )
        }
    }
}
