/*
 * Shows the storage settings page as one scrolling list: a header with back navigation, a short
 * description, and a card with the number of saved resume entries and a button that clears them.
 * The count is read from ContinueWatchingStore once and kept in Compose state. The button clears
 * the store and then sets that state to zero, which redraws the card's text without reading the
 * store again.
 */
package com.norvito.app.settings.storage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader

@Composable
fun StorageScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Because remember has no keys, load runs only on first composition. Changes made to the store
    // elsewhere while this screen stays composed are not shown until it is composed again.
    var resumeCount by remember { mutableStateOf(ContinueWatchingStore.load(context).size) }
    // The status-bar and navigation-bar insets are applied first, so the 20dp content padding sits
    // inside the system bars.
    LazyColumn(modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { SettingsHeader("Storage", onBackClick = onBackClick) }
        item { Text("Manage data stored on this device.", color = Color.Gray) }
        // The count is set to zero by hand after clear. Without that line the text would keep
        // showing the old count.
        item { SettingsCard { Text("Resume items: $resumeCount", color = Color.White); Text("Debrid keys, addon toggles and playback preferences are stored on this device.", color = Color.Gray); Button(onClick = { ContinueWatchingStore.clear(context); resumeCount = 0 }) { Text("Clear Continue Watching") } } }
    }
}
