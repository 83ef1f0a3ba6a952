/*
 * Immutable record for one playable stream from an addon: display metadata, the stream URL, an
 * optional separate audio URL and tracks, proxy headers and quality variants.
 */
package com.norvito.app.model

/**
 * Fields from streamType onward have defaults, so callers may omit them; a null isSelected is
 * distinct from false.
 */
data class StreamSource(
    val id: String,
    val addon: String,
    val title: String,
    val filename: String,
    val quality: String?,
    val codec: String?,
    val hdr: String?,
    val audio: String?,
    val languages: List<String>,
    val subtitles: List<String>,
    val size: String?,
    val seeders: Int?,
    val source: String?,
    val streamUrl: String,
    val streamType: String? = null,
    val audioUrl: String? = null,
    val audioTracks: List<StreamAudioTrack> = emptyList(),
    val browserFriendly: Boolean = true,
    val rawText: String? = null,
    val proxyHeaders: Map<String, String> = emptyMap(),
    val qualityVariants: List<StreamQualityVariant> = emptyList(),
    val isSelected: Boolean? = null,
)
