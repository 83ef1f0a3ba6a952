/*
 * Shows a season picker above one card for each episode, and keeps no state of its own. The
 * selected season, the episode list, the watched episode numbers and the selected episode number
 * all come from the caller, and each click is passed back through a callback. Episodes are not
 * filtered by season here, so the list is shown exactly as given.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvito.app.model.Episode
import com.norvito.app.model.Season

/**
 * Season dropdown + episode cards in a vertical column.
 */
@Composable
fun EpisodeSelector(
    seasons: List<Season>,
    selectedSeasonNumber: Int,
    episodes: List<Episode>,
    onSeasonChange: (Int) -> Unit,
    onEpisodeClick: (Episode) -> Unit,
    onEpisodeLongClick: (Episode) -> Unit = {},
    onSeasonClick: (Season) -> Unit = {},
    watchedEpisodes: Set<Int> = emptySet(),
    selectedEpisode: Int? = null,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState()
) {
    // fillMaxWidth is added after the caller's modifier, so callers can add padding while the
    // column still takes the full width.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The season download passes the season whose number equals selectedSeasonNumber; if none
        // matches, onSeasonClick is not called.
        SeasonDropdown(
            seasons = seasons,
            currentSeason = selectedSeasonNumber,
            onSeasonSelected = onSeasonChange,
            onDownloadSeason = {
                seasons
                    .firstOrNull { it.seasonNumber == selectedSeasonNumber }
                    ?.let(onSeasonClick)
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards are matched to state by episodeNumber, not by list position. With
            // selectedEpisode = 3, only cards whose episodeNumber is 3 show as selected and
            // highlighted. A null selectedEpisode selects none. Every card is composed, because
            // this is a plain Column and not a lazy list.
            episodes.forEach { episode ->
                EpisodeCard(
                    episode = episode,
                    isSelected = selectedEpisode == episode.episodeNumber,
                    isWatched = watchedEpisodes.contains(episode.episodeNumber),
                    isHighlighted = selectedEpisode == episode.episodeNumber,
                    onClick = { onEpisodeClick(episode) },
                    onLongClick = { onEpisodeLongClick(episode) }
                )
            }
        }
    }
}
