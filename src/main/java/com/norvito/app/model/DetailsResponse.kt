/*
 * Holds one title's details in an immutable data class; the fields for air dates, seasons and
 * episodes default to null or empty lists, so a caller can build it without them.
 */
package com.norvito.app.model

/**
 * Although availableOn defaults to an empty list, it is nullable, so readers must still handle
 * null. Equality and copy cover every constructor field.
 */
data class DetailsResponse(
    val id: Int,
    val type: String,
    val title: String,
    val originalTitle: String,
    val overview: String,
    val poster: String?,
    val backdrop: String?,
    val logo: String?,
    val year: String,
    val runtime: Int?,
    val genres: List<String>,
    val certification: String?,
    val ratings: Ratings,
    val trailer: Trailer?,
    val availableOn: List<Provider>? = emptyList(),
    val cast: List<CastMember>,
    val similar: List<MovieItem>,
    val recommendations: List<MovieItem>,
    val status: String? = null,
    val firstAirDate: String? = null,
    val lastAirDate: String? = null,
    val numberOfSeasons: Int? = null,
    val numberOfEpisodes: Int? = null,
    val nextEpisode: Episode? = null,
    val lastEpisode: Episode? = null,
    val seasons: List<Season> = emptyList(),
    val episodes: List<Episode> = emptyList()
)
