package com.norvito.app.player

import `is`.xyz.mpv.MPVNode

/**
 * mpv's demuxer cache: how far ahead of the play position (demuxer-max-bytes) and how much already
 * played (demuxer-max-back-bytes) stays in memory.
 */
fun mpvForwardCacheBytes(): Long = 64L * 1024 * 1024

fun mpvBackCacheBytes(): Long = 32L * 1024 * 1024

internal fun MPVNode.nodeString(key: String): String? = asMap()?.get(key)?.asString()

internal fun MPVNode.nodeInt(key: String): Int? = asMap()?.get(key)?.asLong()?.toInt()

/** mpv reports seconds; null (not yet known) reads as 0 ms. */
internal fun Double?.toMs(): Long = if (this == null || isNaN()) 0L else (this * 1000).toLong()

private val languageCodes = mapOf(
    "english" to "en", "eng" to "en", "hindi" to "hi", "hin" to "hi", "tamil" to "ta", "tam" to "ta",
    "telugu" to "te", "tel" to "te", "malayalam" to "ml", "mal" to "ml", "kannada" to "kn", "kan" to "kn",
    "japanese" to "ja", "jpn" to "ja", "korean" to "ko", "kor" to "ko", "french" to "fr", "fre" to "fr",
    "spanish" to "es", "spa" to "es", "italian" to "it", "ita" to "it",
)

/** The language code named by a word of a track label ("Hindi 5.1" gives "hi"), or null. */
fun normalizeLanguage(label: String): String? =
    label.lowercase().split(Regex("[^a-z]+")).firstNotNullOfOrNull { languageCodes[it] }
