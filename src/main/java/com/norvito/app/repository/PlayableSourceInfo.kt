/*
 * Holds a playable URL with its optional stream type and headers.
 */
package com.norvito.app.repository

private data class PlayableSourceInfo(
    val url: String,
    val streamType: String?,
    val headers: Map<String, String>
)
