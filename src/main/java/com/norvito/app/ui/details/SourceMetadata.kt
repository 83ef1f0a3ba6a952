/*
 * Copies runtime, genres, certification and ratings from a details response onto the player's
 * properties; a null certification is stored as an empty string.
 */
package com.norvito.app.ui.details

import com.norvito.app.model.DetailsResponse
import com.norvito.app.player.PlayerManager

fun PlayerManager.applySourceMetadata(details: DetailsResponse) {
    runtimeMinutes = details.runtime
    genres = details.genres
    certification = details.certification.orEmpty()
    imdbRating = details.ratings.imdb
    rottenTomatoesRating = details.ratings.rottenTomatoes
    tmdbRating = details.ratings.tmdb
    ratingVotes = details.ratings.votes
}
