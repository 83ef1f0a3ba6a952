/*
 * Persists the player's aspect mode and playback speed in a single preferences DataStore and
 * exposes each as a Flow that falls back to FIT or 1f while nothing has been saved.
 */
package com.norvito.app.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Global playback preference store. */
private val Context.playerPrefs: DataStore<Preferences> by preferencesDataStore(name = "player_preferences")

object PlaybackPreferences {

    private val ASPECT_MODE = stringPreferencesKey("aspect_mode")

    suspend fun saveAspectMode(context: Context, mode: AspectMode) {
        // Stores the constant's name, and aspectMode reads it back with valueOf, so the stored
        // text must match a current AspectMode constant.
        context.playerPrefs.edit { it[ASPECT_MODE] = mode.name }
    }

    fun aspectMode(context: Context): Flow<AspectMode> =
        context.playerPrefs.data.map { prefs ->
            AspectMode.valueOf(prefs[ASPECT_MODE] ?: AspectMode.FIT.name)
        }

    private val PLAYBACK_SPEED = floatPreferencesKey("playback_speed")

    suspend fun savePlaybackSpeed(context: Context, speed: Float) {
        // The speed is stored as given, with no range check, so any Float, including zero or a
        // negative value, is written unchanged.
        context.playerPrefs.edit { it[PLAYBACK_SPEED] = speed }
    }

    fun playbackSpeed(context: Context): Flow<Float> =
        context.playerPrefs.data.map { prefs ->
            prefs[PLAYBACK_SPEED] ?: 1f
        }
}
