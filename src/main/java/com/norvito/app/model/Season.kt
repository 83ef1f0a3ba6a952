/*
 * Holds one season's identity, numbering, episode count and optional artwork and air date.
 */
package com.norvito.app.model

data class Season(
    val id: Int,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int,
    val poster: String?,
    val airDate: String?
)
