/*
 * Holds one episode's details; runtime, air date, vote average and still may be null.
 */
package com.norvito.app.model

data class Episode(
    val id: Int,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val name: String,
    val overview: String,
    val runtime: Int?,
    val airDate: String?,
    val voteAverage: Double?,
    val still: String?
)
