/*
 * Renders an appearance settings screen with three on/off toggles, each backed by a boolean in a
 * private SharedPreferences file. Each toggle's value is read once into Compose state, shown by a
 * switch, and on change written both to that state and back to preferences. Back navigation is
 * left to the caller through onBackClick.
 */
package com.norvito.app.settings.appearance

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import com.norvito.app.settings.components.SettingsSwitch

@Composable
fun AppearanceScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val prefs: SharedPreferences = context.getSharedPreferences("norvito_appearance", Context.MODE_PRIVATE)

    // remember keeps the first read across recompositions, so later preference changes made
    // elsewhere are not picked up here; true is used when the "cinematic" key is absent, such as
    // on first launch.
    val cinematicHero = remember { mutableStateOf(prefs.getBoolean("cinematic", true)) }
    // Unlike the other two toggles, this one defaults to off when the key is missing.
    val compactRows = remember { mutableStateOf(prefs.getBoolean("compact_rows", false)) }
    val posterGlow = remember { mutableStateOf(prefs.getBoolean("poster_glow", true)) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { SettingsHeader(title = "Appearance", onBackClick = onBackClick) }
        item { SectionTitle("Home") }
        item {
            SettingsCard {
                SettingsSwitch(
                    title = "Cinematic hero",
                    subtitle = "Use large backdrop hero on home/details.",
                    checked = cinematicHero.value
                ) {
                    // Setting the state is what flips the switch on screen; without it the switch
                    // would keep its old position until the screen is rebuilt.
                    cinematicHero.value = it
                    // apply() queues the write in the background without blocking the UI thread,
                    // so a failed write is not reported here.
                    prefs.edit().putBoolean("cinematic", it).apply()
                }
                SettingsSwitch(
                    title = "Compact rows",
                    subtitle = "Show tighter poster rows for faster browsing.",
                    checked = compactRows.value
                ) {
                    compactRows.value = it
                    prefs.edit().putBoolean("compact_rows", it).apply()
                }
                SettingsSwitch(
                    title = "Poster glow",
                    subtitle = "Subtle red glow on focused cards.",
                    checked = posterGlow.value
                ) {
                    posterGlow.value = it
                    prefs.edit().putBoolean("poster_glow", it).apply()
                }
            }
        }
    }
}
