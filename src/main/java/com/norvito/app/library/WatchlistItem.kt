/*
 * One watchlist entry: numeric id, media type, title and optional poster.
 */
package com.norvito.app.library

data class WatchlistItem(
    val id: Int,
    val mediaType: String,
    val title: String,
    val poster: String?
)
