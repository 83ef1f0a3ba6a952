/*
 * Shows a scrolling list of playback settings backed by PlaybackPreferencesStore. Each setting is
 * read once into remembered state when the screen enters composition. A tap first updates that
 * state and then writes the new value back to the store, so the row redraws from local state
 * without reading storage again. Settings that cycle through values wrap back to their first value
 * after the last one.
 */
package com.norvito.app.settings.playback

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
import com.norvito.app.player.AspectMode
import com.norvito.app.settings.components.SettingsActionRow
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import com.norvito.app.settings.components.SettingsSwitch

/**
 * List order defines the cycle for the default speed row; tapping at 2f wraps back to 0.25f.
 */
private val speeds = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/**
 * Edits every PlaybackPreferencesStore setting. Choices step to the next value on each tap; each
 * change is stored at once.
 */
@Composable
fun PlaybackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = PlaybackPreferencesStore
    var defaultPlayer by remember { mutableStateOf(store.defaultPlayer(context)) }
    var alwaysExternal by remember { mutableStateOf(store.alwaysExternal(context)) }
    var decoder by remember { mutableStateOf(store.decoderMode(context)) }
    var gestures by remember { mutableStateOf(store.gestureControls(context)) }
    var autoResume by remember { mutableStateOf(store.autoResume(context)) }
    var bestSource by remember { mutableStateOf(store.bestSource(context)) }
    var speed by remember { mutableStateOf(store.defaultSpeed(context)) }
    // A stored name that matches no AspectMode makes valueOf throw, and runCatching turns that
    // into FIT.
    var aspect by remember {
        mutableStateOf(runCatching { AspectMode.valueOf(store.defaultAspect(context)) }.getOrDefault(AspectMode.FIT))
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { SettingsHeader("Playback", onBackClick = onBack) }
        // Section titles are ready-made LazyItemScope lambdas passed straight in as item content.
        item(content = PlaybackScreenSingletons.playerTitle)
        item {
            SettingsActionRow("Default player", "Player that opens streams", defaultPlayer) {
                // Any value other than "MPV", including one this screen never writes, becomes
                // "MPV" on the next tap. The state is assigned before the store call, so the store
                // receives the new value.
                defaultPlayer = if (defaultPlayer == "MPV") "External" else "MPV"
                store.setDefaultPlayer(context, defaultPlayer)
            }
        }
        item {
            SettingsActionRow("Decoder", "Hardware or software decoding in MPV", decoder) {
                // Same toggle pattern: any value other than "HW" becomes "HW".
                decoder = if (decoder == "HW") "SW" else "HW"
                store.setDecoderMode(context, decoder)
            }
        }
        item {
            SettingsCard {
                SettingsSwitch("Always use external player", "Open every stream in an external app.", alwaysExternal) {
                    alwaysExternal = it
                    store.setAlwaysExternal(context, it)
                }
                SettingsSwitch("Gesture controls", "Swipe for brightness, volume and seeking.", gestures) {
                    gestures = it
                    store.setGestureControls(context, it)
                }
            }
        }
        item(content = PlaybackScreenSingletons.defaultsTitle)
        item {
            SettingsActionRow("Default speed", "Speed a new video starts at", "${speed}x") {
                // indexOf returns -1 for a stored speed not in the list, so (-1 + 1) % 8 = 0
                // resets it to 0.25f. From 1f, index 3 + 1 = 4 gives 1.25f.
                speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
                store.setDefaultSpeed(context, speed)
            }
        }
        item {
            SettingsActionRow("Default aspect", "Aspect a new video starts with", aspect.title) {
                // Ordinal arithmetic wraps from the last AspectMode entry back to the first. The
                // enum name is stored, not its title, which matches the valueOf read when the
                // screen opens.
                aspect = AspectMode.entries[(aspect.ordinal + 1) % AspectMode.entries.size]
                store.setDefaultAspect(context, aspect.name)
            }
        }
        item {
            SettingsCard {
                SettingsSwitch("Auto resume", "Continue from the saved position.", autoResume) {
                    autoResume = it
                    store.setAutoResume(context, it)
                }
                SettingsSwitch("Best source", "Pick the best source automatically.", bestSource) {
                    bestSource = it
                    store.setBestSource(context, it)
                }
            }
        }
    }
}
