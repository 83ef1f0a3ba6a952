/*
 * Immutable playback state whose defaults describe a loading player with all times zero.
 */
package com.norvito.app.player

internal data class MpvSnapshot(
    val isLoading: Boolean = true,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val bufferedPositionMs: Long = 0L
)
