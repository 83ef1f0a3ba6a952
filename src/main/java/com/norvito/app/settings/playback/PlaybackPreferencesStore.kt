/*
 * Keeps the player choice, playback defaults and feature toggles in one app-private
 * SharedPreferences file. Each getter reads a single key and falls back to a built-in default when
 * the key is unset. Each setter writes that key with apply(), which saves in the background.
 * Nothing is held in memory between calls, so a write is seen by the next read. Two getters clamp
 * what they read to one of two allowed values.
 */
package com.norvito.app.settings.playback

import android.content.Context
import android.content.SharedPreferences

object PlaybackPreferencesStore {
    private const val PREFS_NAME = "norvito_playback_preferences"
    private const val KEY_ALWAYS_EXTERNAL = "always_external"
    private const val KEY_AUTO_RESUME = "auto_resume"
    private const val KEY_BEST_SOURCE = "best_source"
    private const val KEY_DEFAULT_PLAYER = "default_player"

    private const val KEY_SPEED = "default_speed"
    private const val KEY_ASPECT = "default_aspect"
    private const val KEY_DECODER = "mpv_decoder"
    private const val KEY_GESTURES = "gesture_controls"

    /**
     * Only the exact string "External" comes back as stored; a missing key or any other value,
     * such as "VLC", reads as "MPV".
     */
    fun defaultPlayer(context: Context): String =
        when (prefs(context).getString(KEY_DEFAULT_PLAYER, "MPV")) {
            "External" -> "External"
            else -> "MPV"
        }

    /**
     * The value is saved unchecked, so anything but "External" is later read back as "MPV".
     */
    fun setDefaultPlayer(context: Context, value: String) {
        prefs(context).edit().putString(KEY_DEFAULT_PLAYER, value).apply()
    }

    fun alwaysExternal(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ALWAYS_EXTERNAL, false)

    fun setAlwaysExternal(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ALWAYS_EXTERNAL, value).apply()
    }

    /**
     * An unset key reads as true, so resuming is on until turned off.
     */
    fun autoResume(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_RESUME, true)

    fun setAutoResume(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_RESUME, value).apply()
    }

    fun bestSource(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BEST_SOURCE, true)

    fun setBestSource(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BEST_SOURCE, value).apply()
    }


    /**
     * Falls back to normal speed, 1.0f, when never set.
     */
    fun defaultSpeed(context: Context): Float =
        prefs(context).getFloat(KEY_SPEED, 1.0f)

    /**
     * No range check is made, so zero or negative speeds are stored as given.
     */
    fun setDefaultSpeed(context: Context, value: Float) {
        prefs(context).edit().putFloat(KEY_SPEED, value).apply()
    }

    /**
     * getString is typed as nullable in Kotlin, so the elvis fallback is what makes the result a
     * non-null String.
     */
    fun defaultAspect(context: Context): String =
        prefs(context).getString(KEY_ASPECT, "FIT") ?: "FIT"

    fun setDefaultAspect(context: Context, value: String) {
        prefs(context).edit().putString(KEY_ASPECT, value).apply()
    }

    /**
     * Only "SW" is kept; any other or missing value reads as "HW".
     */
    fun decoderMode(context: Context): String =
        when (prefs(context).getString(KEY_DECODER, "HW")) {
            "SW" -> "SW"
            else -> "HW"
        }

    /**
     * Unchecked like setDefaultPlayer: any value but "SW" later reads back as "HW".
     */
    fun setDecoderMode(context: Context, value: String) {
        prefs(context).edit().putString(KEY_DECODER, value).apply()
    }

    fun gestureControls(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GESTURES, true)

    fun setGestureControls(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_GESTURES, value).apply()
    }

    /**
     * Every accessor goes through here, so all keys share the one MODE_PRIVATE file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
