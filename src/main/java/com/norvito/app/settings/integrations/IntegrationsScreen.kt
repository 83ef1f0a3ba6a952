/*
 * Runs the Trakt device-code sign-in flow and shows the connection card on the integrations
 * settings screen. Tapping Connect requests a code from TraktManager, stores it as pending, opens
 * the verification link and turns polling on. An effect keyed on the code and the polling flag
 * then calls TraktManager.poll until approval, failure or the deadline. The user can also force a
 * single check. Connection state, profile, code, polling flag and status text are remembered
 * Compose state that both effects and every button handler read and write.
 */
package com.norvito.app.settings.integrations

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.integrations.TraktDeviceCode
import com.norvito.app.integrations.TraktManager
import com.norvito.app.integrations.TraktProfile
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun IntegrationsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // The button handlers launch their network calls in this scope, which ends when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    var connected by remember { mutableStateOf(TraktManager.isConnected(context)) }
    var profile by remember { mutableStateOf(TraktManager.cachedProfile(context)) }
    // Because the code is read back from TraktManager's storage, a code requested earlier
    // reappears when the screen is reopened.
    var deviceCode by remember { mutableStateOf(TraktManager.pendingDeviceCode(context)) }
    // Starts false even when a stored code was restored, so a restored code is not polled
    // automatically. Only the check-now button or a new Connect tap moves it forward.
    var polling by remember { mutableStateOf(false) }
    // An empty status hides the status line in the card.
    var status by remember { mutableStateOf("") }

    // Runs on entry and whenever connected changes. When connected is true it fetches a fresh
    // profile, and a failed fetch leaves the cached one in place.
    LaunchedEffect(connected) {
        if (connected) {
            TraktManager.refreshProfile(context).onSuccess { profile = it }
        }
    }

    // Poll for approval until the device code is approved, fails or expires.
    LaunchedEffect(deviceCode, polling) {
        val code = deviceCode ?: return@LaunchedEffect
        // Setting polling to false changes a key, so Compose cancels the running loop and restarts
        // this effect, which then stops here.
        if (!polling) return@LaunchedEffect
        // The deadline counts from when this effect starts. A code that expires in 600 seconds
        // allows 600,000 ms from now.
        val deadline = System.currentTimeMillis() + code.expiresInSeconds * 1000
        while (polling && System.currentTimeMillis() < deadline) {
            // Waits before each poll and never less than 5 seconds. An interval of 1 becomes 5, so
            // the first check comes 5 s after polling starts.
            delay(code.intervalSeconds.coerceAtLeast(5) * 1000)
            // A success holding false means the code is not approved yet, and the loop keeps
            // going. Only true or a failure ends it before the deadline.
            TraktManager.poll(context, code.deviceCode)
                .onSuccess {
                    if (it) {
                        connected = true
                        polling = false
                        deviceCode = null
                        // Setting connected to true also triggers the profile refresh effect
                        // above.
                        profile = TraktManager.cachedProfile(context)
                        status = "Trakt connected"
                    }
                }
                .onFailure {
                    status = it.message ?: "Connection failed"
                    polling = false
                }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SettingsHeader("Integrations", onBackClick = onBackClick) }
        item { Spacer(Modifier.height(4.dp)) }
        item {
            SettingsCard {
                Text(
                    "Trakt",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                // Shows the profile name, falls back to the username when the name is blank, and
                // shows Trakt user when no profile is known.
                val description = if (connected) {
                    "Connected as ${profile?.let { it.name.takeIf { name -> name.isNotBlank() } ?: it.username } ?: "Trakt user"}"
                } else {
                    "Sync Continue Watching and playback progress with your Trakt account."
                }
                Text(description, color = if (connected) Color(0xFF4ADE80) else Color.Gray)
                // The code panel appears whenever a code is held, whether it was just requested or
                // restored from storage.
                deviceCode?.let { code ->
                    Spacer(Modifier.height(16.dp))
                    Text("Enter this code on Trakt", color = Color.Gray)
                    Text(
                        code.userCode,
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = {
                            status = "Checking authorization…"
                            scope.launch {
                                // This is a single poll outside the loop. On approval it makes the
                                // same state changes as the loop, and it reports a not-yet result
                                // instead of passing over it.
                                TraktManager.poll(context, code.deviceCode)
                                    .onSuccess {
                                        if (it) {
                                            connected = true
                                            polling = false
                                            deviceCode = null
                                            profile = TraktManager.cachedProfile(context)
                                            status = "Trakt connected"
                                        } else {
                                            status = "Not authorized yet. Authorize on Trakt, then check again."
                                        }
                                    }
                                    .onFailure { status = it.message ?: "Connection check failed" }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("I authorized it — check now")
                    }
                }
                if (status.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(status, color = Color.Gray)
                }
                Spacer(Modifier.height(16.dp))
                // Disconnecting clears the connection and profile but keeps any held device code
                // on screen.
                if (connected) {
                    OutlinedButton(
                        onClick = {
                            TraktManager.disconnect(context)
                            connected = false
                            profile = null
                            status = "Disconnected"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = IntegrationsSingletons.IntegrationsScreenKt.disconnectButtonContent,
                    )
                } else {
                    Button(
                        onClick = {
                            status = "Requesting Trakt code…"
                            scope.launch {
                                TraktManager.requestDeviceCode()
                                    .onSuccess { code ->
                                        TraktManager.savePendingDeviceCode(context, code)
                                        deviceCode = code
                                        // Changing both keys of the polling effect starts the
                                        // approval loop.
                                        polling = true
                                        status = "Waiting for approval…"
                                        // A device with no app for the link, such as a TV, still shows the code.
                                        try {
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(code.verificationUrl)))
                                        } catch (_: ActivityNotFoundException) {
                                        }
                                    }
                                    .onFailure { status = it.message ?: "Could not connect" }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9F2936)),
                    ) {
                        // The label follows polling, but the button stays enabled, so tapping it
                        // again requests a new code.
                        Text(if (polling) "Waiting for Trakt…" else "Connect Trakt")
                    }
                }
            }
        }
    }
}
