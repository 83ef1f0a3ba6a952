/*
 * Builds the profile settings list: a read-only summary of the Trakt connection and the sizes of
 * the stored lists, a Premium unlock form, and links to the account screens. The summary values
 * are captured with remember when the screen enters composition, so they do not change while the
 * screen stays open. The code and e-mail fields, the loading flag and the unlocked flag live in
 * MutableState holders. Those holders are passed to runPremiumUnlock, which is launched on the
 * screen's coroutine scope when the button is tapped.
 */
package com.norvito.app.settings.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.integrations.TraktManager
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.library.WatchlistStore
import com.norvito.app.settings.components.MutedText
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsActionRow
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import com.norvito.app.settings.premium.PremiumAccessStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Watch history and sync status, the Premium unlock with code and e-mail, and links to the
 * Integrations and Debrid screens.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onOpenIntegrations: () -> Unit,
    onOpenDebrid: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so a launched unlock is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition.
    val traktConnected = remember { TraktManager.isConnected(context) }
    val traktProfile = remember { TraktManager.cachedProfile(context) }
    val resumeCount = remember { ContinueWatchingStore.load(context).size }
    val watchlistCount = remember { WatchlistStore.load(context).size }
    // These are kept as MutableState holders rather than delegated vars, so runPremiumUnlock
    // receives the holders themselves rather than copies of their current values.
    val premiumCode = remember { mutableStateOf(PremiumAccessStore.savedCode(context)) }
    val userEmail = remember { mutableStateOf(PremiumAccessStore.savedEmail(context)) }
    val isLoading = remember { mutableStateOf(false) }
    val isUnlocked = remember { mutableStateOf(PremiumAccessStore.isUnlocked(context)) }
    // The colours are rebuilt on every recomposition. Both fields share them, and the border
    // colour changes to show which field has focus.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = Color(0xFFE50914),
        unfocusedBorderColor = Color.DarkGray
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
        item { SettingsHeader("Profile", onBackClick = onBack) }
        item { SectionTitle("Watch History & Sync") }
        item {
            SettingsCard {
                // A blank display name falls back to the username, and a missing cached profile
                // gives "Trakt user". The name is shown only when the account is connected.
                val traktName = traktProfile?.let { it.name.ifBlank { it.username } } ?: "Trakt user"
                // Green text marks a connected account; otherwise the text is plain white.
                Text(
                    if (traktConnected) "Trakt: connected as $traktName" else "Trakt: not connected",
                    color = if (traktConnected) Color(0xFF4ADE80) else Color.White
                )
                Text("Continue watching: $resumeCount", color = MutedText)
                Text("Watchlist: $watchlistCount", color = MutedText)
            }
        }
        item { SectionTitle("Premium") }
        item {
            SettingsCard {
                Text(
                    if (isUnlocked.value) "Premium unlocked" else "Premium locked",
                    color = if (isUnlocked.value) Color(0xFF32D74B) else Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                // PasswordVisualTransformation only masks what is drawn; premiumCode still holds
                // the plain text that was typed.
                OutlinedTextField(
                    value = premiumCode.value,
                    onValueChange = { premiumCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Access code") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = fieldColors
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = userEmail.value,
                    onValueChange = { userEmail.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("E-mail") },
                    singleLine = true,
                    colors = fieldColors
                )
                Spacer(Modifier.height(12.dp))
                // The isLoading check makes taps do nothing while a check is running. The flag is
                // set before the launch, so a second quick tap is ignored too. This composable
                // never clears the flag itself; the holder is passed to runPremiumUnlock.
                Button(
                    onClick = {
                        if (isLoading.value) return@Button
                        isLoading.value = true
                        // On the main thread, where runPremiumUnlock shows its Toast.
                        scope.launch(Dispatchers.Main) { runPremiumUnlock(context, premiumCode, userEmail, isLoading, isUnlocked) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE50914), contentColor = Color.White)
                ) {
                    // The label follows isLoading, so the button shows when a check is in
                    // progress.
                    Text(if (isLoading.value) "Checking..." else "Unlock Premium")
                }
            }
        }
        item { SectionTitle("Accounts") }
        // Navigation is left to the caller; these rows only invoke the lambdas they are given.
        item { SettingsActionRow("Integrations", "Trakt sync and scrobbling", "Open", onOpenIntegrations) }
        item { SettingsActionRow("Debrid", "Debrid service keys", "Open", onOpenDebrid) }
    }
}
