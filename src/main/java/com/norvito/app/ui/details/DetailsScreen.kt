/*
 * Renders the scrolling details page for one title and turns user actions into player setup and
 * navigation. Before any playback, it fills the shared PlayerManager fields with this title's
 * metadata. Play, source and episode choices then call onAutoPlay or onOpenSource with (type, id,
 * season, episode), using 0, 0 for movies. The only screen-local states are the selected season
 * and the list scroll position. The season decides which episodes are listed and what the play
 * button starts. For TV titles with premium access, long presses and season clicks resolve and
 * queue downloads in coroutines tied to this composition. Because PlayerManager is global, each
 * handler must finish writing its fields before it calls the navigation callback.
 */
package com.norvito.app.ui.details

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvito.app.model.DetailsResponse
import com.norvito.app.model.Episode
import com.norvito.app.player.PlayerManager
import com.norvito.app.settings.premium.PremiumAccessStore
import com.norvito.app.ui.source.enqueueSourceDownload
import com.norvito.app.ui.source.resolveBestDownloadSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DetailsScreen(
    details: DetailsResponse,
    onOpenSource: (String, Int, Int, Int) -> Unit,
    onAutoPlay: (String, Int, Int, Int) -> Unit,
    onSeasonSelected: (Int) -> Unit = {}
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read during composition. The long-press and season-click handlers use the value captured by
    // the most recent composition.
    val premiumUnlocked = PremiumAccessStore.isUnlocked(context)

    // Runs once per id and type pair, not on every recomposition. It resets every player field to
    // this title's defaults, so nothing from a previously viewed title leaks into playback. TV
    // titles start at S1E1; anything else uses 0, 0.
    LaunchedEffect(details.id, details.type) {
        PlayerManager.clearTitleCache()
        PlayerManager.title = details.title
        PlayerManager.year = details.year
        PlayerManager.posterUrl = details.poster.orEmpty()
        PlayerManager.backdropUrl = details.backdrop.orEmpty()
        PlayerManager.logoUrl = details.logo.orEmpty()
        PlayerManager.logoTmdbId = details.id
        PlayerManager.runtimeMinutes = details.runtime
        PlayerManager.genres = details.genres
        PlayerManager.certification = details.certification.orEmpty()
        PlayerManager.imdbRating = details.ratings.imdb
        PlayerManager.rottenTomatoesRating = details.ratings.rottenTomatoes
        PlayerManager.tmdbRating = details.ratings.tmdb
        PlayerManager.ratingVotes = details.ratings.votes
        PlayerManager.tmdbId = details.id
        PlayerManager.mediaType = details.type
        PlayerManager.season = if (details.type == "tv") 1 else 0
        PlayerManager.episode = if (details.type == "tv") 1 else 0
        PlayerManager.episodeTitle = ""
        PlayerManager.episodeStill = ""
        PlayerManager.episodes = emptyList()
    }

    // Keyed only on id, so a new title starts again at season 1. The selector's onSeasonChange is
    // the only place it changes.
    var selectedSeason by remember(details.id) {
        mutableIntStateOf(1)
    }

    // Resolves the best source for one episode and queues it; false when none was found.
    suspend fun queueEpisodeDownload(
        context: Context,
        response: DetailsResponse,
        episode: Episode,
        showResult: Boolean
    ): Boolean {
        // type is fixed to "tv" because this helper is only reached from the episode selector,
        // which exists only for TV titles. A null from resolution returns false before anything is
        // queued.
        val source = resolveBestDownloadSource(
            context = context,
            type = "tv",
            id = response.id,
            season = episode.seasonNumber,
            episode = episode.episodeNumber,
            title = response.title,
            year = response.year
        ) ?: return false

        return enqueueSourceDownload(
            context = context,
            source = source,
            showResult = showResult
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        // Item indices are fixed by order: hero 0, ratings 1, meta 2, overview 3, episode selector
        // 4 for TV only, then the rest.
        item {

            DetailsHero(
                    details = details,

                    onPrimaryClick = {

                        if (details.type == "movie") {
                            // The cache is cleared first and applySourceMetadata runs next. The
                            // explicit assignments below come last, so they are the values left in
                            // place for these fields.
                            PlayerManager.clearTitleCache()
                            PlayerManager.applySourceMetadata(details)

                            PlayerManager.title = details.title
                            PlayerManager.year = details.year
                            PlayerManager.posterUrl = details.poster.orEmpty()
                            PlayerManager.backdropUrl = details.backdrop.orEmpty()
                            PlayerManager.logoUrl = details.logo.orEmpty()
                            PlayerManager.mediaType = "movie"
                            PlayerManager.season = 0
                            PlayerManager.episode = 0
                            PlayerManager.episodeTitle = ""
                            PlayerManager.episodes = emptyList()

                            onAutoPlay(
                                "movie",
                                details.id,
                                0,
                                0
                            )

                        } else {
                            PlayerManager.clearTitleCache()
                            PlayerManager.applySourceMetadata(details)

                            PlayerManager.title = details.title
                            PlayerManager.year = details.year
                            PlayerManager.posterUrl = details.poster.orEmpty()
                            PlayerManager.backdropUrl = details.backdrop.orEmpty()
                            PlayerManager.logoUrl = details.logo.orEmpty()
                            PlayerManager.mediaType = "tv"
                            // The play button starts episode 1 of whichever season is selected.
                            // For example, with season 2 selected it sets season 2, episode 1 and
                            // that season's episode list, then calls onAutoPlay("tv", id, 2, 1).
                            PlayerManager.season = selectedSeason
                            PlayerManager.episode = 1
                            PlayerManager.episodeTitle = ""
                            PlayerManager.episodes =
                                details.episodes.filter {
                                    it.seasonNumber == selectedSeason
                                }

                            onAutoPlay(
                                "tv",
                                details.id,
                                selectedSeason,
                                1
                            )
                        }
                    },

                    onSecondaryClick = {

                        if (details.type == "tv") {

                            scope.launch {
                                // Index 4 is the EpisodeSelector item (see the index order above).
                                // That item is only emitted for TV, which is exactly the branch
                                // that scrolls.
                                listState.animateScrollToItem(4)
                            }

                        } else {

                            // This path skips clearTitleCache and applySourceMetadata. It only
                            // overwrites these fields on top of what the LaunchedEffect set, and
                            // then opens source selection for the movie.
                            PlayerManager.title = details.title
                            PlayerManager.year = details.year
                            PlayerManager.posterUrl = details.poster.orEmpty()
                            PlayerManager.backdropUrl = details.backdrop.orEmpty()
                            PlayerManager.logoUrl = details.logo.orEmpty()
                            PlayerManager.logoTmdbId = details.id
                            PlayerManager.tmdbId = details.id
                            PlayerManager.mediaType = "movie"
                            PlayerManager.season = 0
                            PlayerManager.episode = 0

                            onOpenSource(
                                "movie",
                                details.id,
                                0,
                                0
                            )
                        }
                    }
            )
        }

        item {
            Spacer(Modifier.height(16.dp))
            RatingsRow(details.ratings)
        }

        item {
            Spacer(Modifier.height(20.dp))
            MetaRow(details)
        }

        item {
            Spacer(Modifier.height(20.dp))
            OverviewSection(details.overview)
        }

        // The episode selector is only added for TV titles, so for movies CastSection and the
        // sections after it move up by one index.
        if (details.type == "tv") {

            item {
                Spacer(Modifier.height(28.dp))

                EpisodeSelector(
                    seasons = details.seasons,
                    selectedSeasonNumber = selectedSeason,
                    episodes =
                        details.episodes.filter {
                            it.seasonNumber == selectedSeason
                        },
                    selectedEpisode =
                        details.nextEpisode
                            ?.takeIf {
                                it.seasonNumber ==
                                    selectedSeason
                            }
                            ?.episodeNumber,

                    onSeasonChange = {
                        selectedSeason = it
                        onSeasonSelected(it)
                    },

                    onEpisodeClick = { episode ->

                        PlayerManager.title = details.title
                        PlayerManager.year = details.year
                        PlayerManager.posterUrl = details.poster.orEmpty()
                        PlayerManager.backdropUrl = details.backdrop.orEmpty()
                        PlayerManager.logoUrl = details.logo.orEmpty()
                        PlayerManager.mediaType = "tv"
                        PlayerManager.season = episode.seasonNumber
                        PlayerManager.episode = episode.episodeNumber
                        PlayerManager.episodeTitle = episode.name

                        Log.d(
                            "DEB_EPISODE",
                            "Episode still = ${episode.still}"
                        )

                        PlayerManager.episodeStill = episode.still ?: PlayerManager.backdropUrl

                        PlayerManager.episodes =
                            details.episodes.filter {
                                // The player gets the episode's own season, which can differ from
                                // selectedSeason only if the selector passes an episode from
                                // another season.
                                it.seasonNumber == episode.seasonNumber
                            }

                        onOpenSource(
                            "tv",
                            details.id,
                            episode.seasonNumber,
                            episode.episodeNumber
                        )
                    },
                    onEpisodeLongClick = { episode ->
                        if (!premiumUnlocked) {
                            Toast.makeText(
                                context,
                                "Premium sources are locked",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // rememberCoroutineScope is cancelled when the screen leaves
                            // composition, which stops a download resolution still in flight.
                            scope.launch {
                                Toast.makeText(
                                    context,
                                    "Finding best source...",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // A single explicit request passes showResult = true, while the
                                // season batch below passes false.
                                val queued = queueEpisodeDownload(
                                    context = context,
                                    response = details,
                                    episode = episode,
                                    showResult = true
                                )
                                if (!queued) {
                                    Toast.makeText(
                                        context,
                                        "No downloadable source found",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    },
                    onSeasonClick = { season ->
                        if (!premiumUnlocked) {
                            Toast.makeText(
                                context,
                                "Premium sources are locked",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The episode list is captured before launching, so the toast count
                            // and the loop use the same list even if the season selection changes
                            // meanwhile.
                            val seasonEpisodes = details.episodes
                                .filter { it.seasonNumber == season.seasonNumber }
                            scope.launch {
                                Toast.makeText(
                                    context,
                                    "Starting Season ${season.seasonNumber} downloads (${seasonEpisodes.size} episodes)...",
                                    Toast.LENGTH_SHORT
                                ).show()
                                var queued = 0
                                // Episodes are resolved one after another, with 1.5 s between
                                // starts. For example, 10 episodes add 9 delays, 13.5 s, on top of
                                // the time each resolution takes.
                                seasonEpisodes.forEachIndexed { index, episode ->
                                    if (index > 0) {
                                        delay(1_500)
                                    }
                                    val success = queueEpisodeDownload(
                                        context = context,
                                        response = details,
                                        episode = episode,
                                        showResult = false
                                    )
                                    if (success) {
                                        queued++
                                    }
                                }
                                // Reports how many episodes were queued out of the season's total.
                                // For example, 7 queued out of 10 gives "7 of 10 episode downloads
                                // started". Zero queued, including a season with no episodes,
                                // gives the not-found message.
                                Toast.makeText(
                                    context,
                                    if (queued > 0) {
                                        "$queued of ${seasonEpisodes.size} episode downloads started"
                                    } else {
                                        "No downloadable sources found"
                                    },
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                )
            }
        }

        item {
            Spacer(Modifier.height(28.dp))
            HorizontalDivider(
                color = Color.DarkGray
            )
            Spacer(Modifier.height(28.dp))

            // A missing list counts as empty, and AvailableOnSection draws nothing for it.
            AvailableOnSection(
                details.availableOn
                    ?: emptyList()
            )
        }

        item {
            Spacer(Modifier.height(28.dp))
            CastSection(details.cast)
        }

        item {
            // Bottom padding so the last section can scroll clear of the screen edge.
            Spacer(Modifier.height(72.dp))
        }
    }
}

private val itemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
}
