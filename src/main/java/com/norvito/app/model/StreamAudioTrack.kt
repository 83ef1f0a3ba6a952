package com.norvito.app.model

/**
 * An external audio track of a stream: its label and the URL the player adds it from.
 */
data class StreamAudioTrack(
    val name: String,
    val url: String,
)
