/*
 * Shows a black, scrolling settings page from which the user can start a manual update check. The
 * header passes the back action to the caller. A card holds fixed text and a button that casts the
 * current context to an Activity and calls UpdateManager.checkForUpdate with manualCheck set to
 * true.
 */
package com.norvito.app.settings.updates

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import com.norvito.app.update.UpdateManager

/**
 * Holds no state; the caller owns navigation and receives back presses through onBackClick.
 */
@Composable
fun UpdateScreen(
    onBackClick: () -> Unit
) {
    // Read here in composition scope because the onClick lambda is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    
    // Both system-bar insets are applied to the list, and contentPadding adds 20dp inside them,
    // with 14dp between items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Top Navbar (Header)
        item {
            SettingsHeader(
                title = "App Updates",
                onBackClick = onBackClick
            )
        }

        // Core Content
        item {
            SettingsCard {
                // The version shown is fixed text and is not read from the installed package.
                Text(
                    text = "Installed version: 2.2.4-beta (Build 80)",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Check the official Debflix release feed and install an available update.",
                    color = Color.Gray
                )
                // If the context is not an Activity, the as? cast gives null and the click does
                // nothing.
                Button(
                    onClick = {
                        val activity = context as? Activity
                        activity?.let { UpdateManager.checkForUpdate(it, manualCheck = true) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE50914)
                    )
                ) {
                    Text("Check for Updates", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
