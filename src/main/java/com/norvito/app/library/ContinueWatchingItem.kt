/*
 * Holds one saved playback point for a title or episode, plus details of the stream it played
 * from, and derives a whole-number watched percentage.
 */
package com.norvito.app.library

/**
 * Stream fields default to empty, null or true, so an entry can be built without stream details.
 */
data class ContinueWatchingItem(
    val key: String,
    val tmdbId: Int,
    val mediaType: String,
    val title: String,
    val posterUrl: String,
    val backdropUrl: String,
    val season: Int,
    val episode: Int,
    val episodeTitle: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val streamUrl: String = "",
    val streamId: String = "",
    val streamAddon: String = "",
    val streamFilename: String = "",
    val streamQuality: String? = null,
    val streamCodec: String? = null,
    val streamHdr: String? = null,
    val streamAudio: String? = null,
    val streamSource: String? = null,
    val streamType: String? = null,
    val streamBrowserFriendly: Boolean = true,
    val streamRawText: String? = null,
    val streamProxyHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * Integer division floors, then the result is clamped to 0..100; a duration of zero or less
     * gives 0. Example: 90000 of 120000 ms gives 75.
     */
    val progress: Int
        get() = if (durationMs <= 0L) 0 else ((positionMs * 100L) / durationMs).coerceIn(0L, 100L).toInt()
}
