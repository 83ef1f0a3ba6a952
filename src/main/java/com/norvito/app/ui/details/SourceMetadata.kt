package com.norvito.app.ui.details

import com.norvito.app.model.DetailsResponse
import com.norvito.app.player.PlayerManager

/**
 * Every field is passed through as given except certification.
 */
fun PlayerManager.applySourceMetadata(details: DetailsResponse) {
    setRuntimeMinutes(details.runtime)
    setGenres(details.genres)
    // A null certification is passed on as an empty string.
    setCertification(details.certification.orEmpty())
    setImdbRating(details.ratings.imdb)
    setRottenTomatoesRating(details.ratings.rottenTomatoes)
    setTmdbRating(details.ratings.tmdb)
    setRatingVotes(details.ratings.votes)
}
