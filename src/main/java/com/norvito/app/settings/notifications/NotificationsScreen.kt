/*
 * Renders a notifications settings list with two switches backed by a private SharedPreferences
 * file. Each switch's state is read from the file on first composition. A toggle first updates the
 * in-memory state, which redraws the switch, then writes the value back with apply, which commits
 * in the background. Going back is left to the caller's onBackClick.
 */
package com.norvito.app.settings.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import com.norvito.app.settings.components.SettingsSwitch

@Composable
fun NotificationsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("norvito_notifications", android.content.Context.MODE_PRIVATE)
    // remember keeps this first read, so a change written to the file elsewhere won't show until
    // this screen leaves composition; reads as on when the key is absent.
    var newEpisodes by remember { mutableStateOf(prefs.getBoolean("new_episodes", true)) }
    // Follows the same pattern as newEpisodes but reads as off when the key has never been
    // written.
    var sourceAlerts by remember { mutableStateOf(prefs.getBoolean("source_alerts", false)) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { SettingsHeader("Notifications", onBackClick = onBackClick) }
        item {
            SettingsCard {
                // The key written here must match the one read above, or the toggle won't survive
                // a restart.
                SettingsSwitch(
                    title = "New episodes",
                    subtitle = "Notify when tracked shows have new episodes.",
                    checked = newEpisodes,
                    onCheckedChange = {
                        newEpisodes = it
                        prefs.edit().putBoolean("new_episodes", it).apply()
                    }
                )
                // Saves to its own key, so the two switches never overwrite each other's value.
                SettingsSwitch(
                    title = "Source alerts",
                    subtitle = "Notify when better source quality appears.",
                    checked = sourceAlerts,
                    onCheckedChange = {
                        sourceAlerts = it
                        prefs.edit().putBoolean("source_alerts", it).apply()
                    }
                )
            }
        }
    }
}
