/*
 * Loads the playable sources for an episode and publishes the chosen one through a state flow,
 * alongside a loading flag. Picking an episode or source writes the shared PlayerManager fields,
 * which other player code reads, and a new episode request cancels the one before it. When the
 * model is cleared, pending source requests are cancelled in both the repository and the API
 * client.
 */
package com.norvito.app.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvito.app.model.Episode
import com.norvito.app.model.StreamSource
import com.norvito.app.network.ApiClient
import com.norvito.app.repository.SourceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerSessionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the application, so it doesn't hold an activity context.
     */
    private val repository = SourceRepository(application)

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _stream = MutableStateFlow<StreamSource?>(null)
    val stream = _stream.asStateFlow()

    // The request of the episode picked last; a newer pick cancels it, so its sources never land.
    private var episodeJob: Job? = null

    /**
     * Switches the player to [episode]: the player shows loading, and the PlayerManager episode
     * fields are updated before the request, since the saved-position lookup reads them. The new
     * stream arrives through [stream].
     */
    fun switchToEpisode(model: PlayerViewModel, episode: Episode) {
        model.setLoading(true)
        model.setBuffering(true)
        PlayerManager.season = episode.seasonNumber
        PlayerManager.episode = episode.episodeNumber
        PlayerManager.episodeTitle = episode.name
        playEpisode(
            PlayerManager.tmdbId,
            PlayerManager.mediaType,
            episode.seasonNumber,
            episode.episodeNumber,
            episode.name,
            episode.still ?: "",
        )
    }

    /**
     * Marks loading, records the episode in PlayerManager, starts a logo lookup if needed, then
     * fetches sources and publishes the first one; the loading flag is cleared at the end of the
     * coroutine.
     */
    fun playEpisode(
        tmdbId: Int,
        mediaType: String,
        season: Int,
        episode: Int,
        episodeTitle: String,
        episodeStill: String
    ) {
        // Cancelling first means two quick picks, say episode 3 then 4, publish only episode 4's
        // stream.
        episodeJob?.cancel()
        episodeJob = viewModelScope.launch {
            _loading.value = true
            PlayerManager.episodeTitle = episodeTitle
            PlayerManager.episodeStill = episodeStill
            PlayerManager.season = season
            PlayerManager.episode = episode

            // Only fetch the logo when it isn't already loaded for this title
            if (PlayerManager.logoTmdbId != tmdbId) {
                ApiClient.api.getImages(mediaType, tmdbId).enqueue(
                    LogoCallback(tmdbId)
                )
            }

            // Blank title or year are passed as null rather than as empty strings.
            val title = PlayerManager.title.ifBlank { null }
            val year = PlayerManager.year.ifBlank { null }
            val result = repository.getSources(
                mediaType,
                tmdbId,
                season,
                episode,
                title,
                year
            )

            // On failure nothing is published and the previous stream stays in place.
            result.onSuccess { sources ->
                PlayerManager.sources = sources
                // An empty list still replaces PlayerManager.sources, but the current stream and
                // the flow keep their old values.
                if (sources.isNotEmpty()) {
                    PlayerManager.currentStream = sources.first()
                    _stream.value = sources.first()
                }
            }

            // Runs after both success and failure, so loading doesn't stay stuck on a failed
            // request.
            _loading.value = false
        }
    }

    /**
     * Switches to an already known source without any request, updating both the shared current
     * stream and the observed flow.
     */
    fun playSource(source: StreamSource) {
        PlayerManager.currentStream = source
        _stream.value = source
    }

    /**
     * Stops in-flight source requests so none complete after the model is gone.
     */
    override fun onCleared() {
        repository.cancelSourceRequests()
        ApiClient.cancelAndEvictSourceRequests()
        super.onCleared()
    }
}
