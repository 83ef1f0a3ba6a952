/*
 * Renders the Debrid settings screen as one scrolling column: a header, an explanatory card, a
 * display-only streaming switch, then one API-key card per service. Each key card reads and writes
 * its own entry in the private "norvito_debrid" SharedPreferences file, with the entry name
 * derived from the service name. Each card keeps the typed text and a saved flag as local Compose
 * state. The only thing passed in is the back callback, which goes to the header.
 */
package com.norvito.app.settings.debrid

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.MutedText
import com.norvito.app.settings.components.SettingsHeader

@Composable
fun DebridScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // The display names double as the source of the preference keys, so renaming one makes its
    // card look up a different entry and stop showing the stored key.
    val services = listOf(
        "Real Debrid", "AllDebrid", "Premiumize",
        "TorBox", "Debrid-Link", "Offcloud"
    )
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header receives the back callback, the screen's only way out.
        item { SettingsHeader("Debrid", onBackClick = onBackClick) }
        item {
            SettingsInfoCard(
                "What is Debrid?",
                "Debrid services cache torrents and give you high-speed direct download links, eliminating buffering. Add a service key to unlock faster streaming."
            )
        }
        // The switch state is passed as the constant true, so it always renders on, regardless of
        // anything stored.
        item {
            SettingsToggleRow(
                "Enable Debrid Streaming",
                "Use debrid cache to stream instantly when available", true
            )
        }
        // Each service gets its own card, and so its own preference key and Compose state. When a
        // card scrolls out of the lazy list and back, its plain remember state is recreated, so it
        // rereads the stored key and any unsaved text is lost.
        items(services) { name -> DebridKeyCard(context, name) }
    }
}

@Composable
private fun DebridKeyCard(context: android.content.Context, name: String) {
    // remember keeps one SharedPreferences handle for as long as this card stays composed.
    val prefs = remember { context.getSharedPreferences("norvito_debrid", Context.MODE_PRIVATE) }
    // Preference key derived from the service name, e.g. "Debrid-Link" -> "debrid_link"
    val key = name.lowercase().replace(" ", "_").replace("-", "_")
    // Starts from the stored key, or an empty string when none exists; for example, "Real Debrid"
    // reads the entry "real_debrid".
    var value by remember { mutableStateOf(prefs.getString(key, "") ?: "") }
    // saved drives the button label; on first show it is true only when a non-blank key was
    // already stored.
    var saved by remember { mutableStateOf(value.isNotBlank()) }

    SettingsCard {
        Text(name, color = Color.White)
        // Any edit clears saved, so the label returns to "Save Key" until the button is pressed
        // again.
        OutlinedTextField(
            value = value,
            onValueChange = { value = it; saved = false },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Paste your API key") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = Color(0xFFE50914),
                unfocusedBorderColor = Color.DarkGray
            )
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The stored value is trimmed, but the field keeps the untrimmed text. A whitespace-only
        // entry stores an empty string and leaves saved false. apply() writes the change
        // asynchronously.
        Button(
            onClick = {
                prefs.edit().putString(key, value.trim()).apply()
                saved = value.isNotBlank()
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE50914),
                contentColor = Color.White
            )
        ) {
            Text(if (saved) "Saved & Active" else "Save Key", fontSize = 13.sp)
        }
    }
}

/** A card with a bold title over an explanatory paragraph. */
@Composable
private fun SettingsInfoCard(title: String, body: String) {
    SettingsCard {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = MutedText, lineHeight = 19.sp)
    }
}

/** A card showing a setting's title, subtitle and state; it has no handler, so it only shows. */
@Composable
private fun SettingsToggleRow(title: String, subtitle: String, checked: Boolean) {
    SettingsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White)
                Text(subtitle, color = MutedText, fontSize = 13.sp)
            }
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}
