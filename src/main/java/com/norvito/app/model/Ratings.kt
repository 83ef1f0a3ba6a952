/*
 * Groups several ratings; only tmdb and votes must be present, the rest may be null.
 */
package com.norvito.app.model

data class Ratings(
    val imdb: Double?,
    val rottenTomatoes: Int?,
    val popcorn: Int?,
    val letterboxd: Double?,
    val tmdb: Double,
    val votes: Int
)
