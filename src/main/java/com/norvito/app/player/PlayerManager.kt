/*
 * A single process-wide object holds the selected title's metadata, its stream sources, the chosen
 * stream and the episode context as public mutable fields that callers read and write directly. It
 * has two clearing methods with different reach: one restores everything, and the other drops
 * per-title details while keeping the title's identity and artwork.
 */
package com.norvito.app.player

import com.norvito.app.model.Episode
import com.norvito.app.model.StreamSource

object PlayerManager {
    var sources: List<StreamSource> = emptyList()
    var currentStream: StreamSource? = null
    /**
     * Stored in nanoseconds; 0L is the cleared value that both clearing methods write.
     */
    var sourceClickAtNanos: Long = 0L
    var title: String = ""
    var year: String = ""
    var posterUrl: String = ""
    var backdropUrl: String = ""
    var logoUrl: String = ""
    var logoTmdbId: Int = 0
    var runtimeMinutes: Int? = null
    var genres: List<String> = emptyList()
    var certification: String = ""
    var imdbRating: Double? = null
    var rottenTomatoesRating: Int? = null
    var tmdbRating: Double? = null
    var ratingVotes: Int = 0
    var tmdbId: Int = 0
    /**
     * "movie" is the default; the info overlay shows the episode line only when this is "tv".
     */
    var mediaType: String = "movie"
    /**
     * 0 is the cleared value for season and episode, the same as for a movie.
     */
    var season: Int = 0
    var episode: Int = 0
    var episodeTitle: String = ""
    var episodeStill: String = ""
    var episodes: List<Episode> = emptyList()
    var autoFallbackEnabled: Boolean = false

    /**
     * Sets every field, including sources and title, back to the same value it is declared with.
     */
    fun reset() {
        currentStream = null
        sourceClickAtNanos = 0L
        title = ""
        year = ""
        posterUrl = ""
        backdropUrl = ""
        logoUrl = ""
        logoTmdbId = 0
        runtimeMinutes = null
        genres = emptyList()
        certification = ""
        imdbRating = null
        rottenTomatoesRating = null
        tmdbRating = null
        ratingVotes = 0
        tmdbId = 0
        mediaType = "movie"
        season = 0
        episode = 0
        episodeTitle = ""
        episodes = emptyList()
        episodeStill = ""
        sources = emptyList()
        autoFallbackEnabled = false
    }

    /**
     * Keeps title, posterUrl, backdropUrl, tmdbId, mediaType, season and episode, so the title's
     * identity and artwork survive while ratings, logo, episode data, sources and the selected
     * stream are cleared.
     */
    fun clearTitleCache() {
        currentStream = null
        sourceClickAtNanos = 0L
        logoUrl = ""  // Clear old logo
        year = ""     // Clear old year
        logoTmdbId = 0
        runtimeMinutes = null
        genres = emptyList()
        certification = ""
        imdbRating = null
        rottenTomatoesRating = null
        tmdbRating = null
        ratingVotes = 0
        episodeStill = ""
        episodeTitle = ""
        episodes = emptyList()
        sources = emptyList()
        autoFallbackEnabled = false
    }
}
