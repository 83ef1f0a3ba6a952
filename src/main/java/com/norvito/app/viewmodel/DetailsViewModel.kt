/*
 * Loads one title's details and then fills in episodes one season at a time, exposing the record,
 * a loading flag and an error message as read-only flows. loadDetails resets everything and
 * fetches the base record. For "tv" that record counts as season 1. loadSeason fetches a further
 * season and splices its episodes into the current record.
 */
package com.norvito.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvito.app.model.DetailsResponse
import com.norvito.app.repository.DetailsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailsViewModel : ViewModel() {
    private val repository = DetailsRepository()
    private val _details = MutableStateFlow<DetailsResponse?>(null)
    val details: StateFlow<DetailsResponse?> = _details.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * A season sits in loadingSeasons while its request runs and moves to loadedSeasons on
     * success, so loadSeason skips it in either state. A failed season leaves both sets and can be
     * requested again.
     */
    private val loadedSeasons = mutableSetOf<Int>()
    private val loadingSeasons = mutableSetOf<Int>()
    // The requests of the title shown now; opening another title cancels them, so no late answer
    // lands on the new one.
    private var detailsJob: Job? = null
    private val seasonJobs = mutableListOf<Job>()
    
    fun loadDetails(type: String, id: Int) {
        detailsJob?.cancel()
        seasonJobs.forEach { it.cancel() }
        seasonJobs.clear()
        detailsJob = viewModelScope.launch {
            // Cleared inside the new job, so season state from the previous title cannot block
            // seasons of this one.
            loadedSeasons.clear()
            loadingSeasons.clear()
            _details.value = null
            _loading.value = true
            _error.value = null
            repository.getDetails(type, id).onSuccess { 
                _details.value = it
                if (type == "tv") {
                    loadedSeasons.add(1)
                }
            }.onFailure { _error.value = it.message ?: "Unknown error" }
            _loading.value = false
        }
    }

    fun loadSeason(type: String, id: Int, season: Int) {
        if (type != "tv" || season in loadedSeasons || season in loadingSeasons) return
        loadingSeasons.add(season)
        seasonJobs += viewModelScope.launch {
            repository.getDetails(type, id, season)
                .onSuccess { response ->
                    val current = _details.value ?: response
                    // Replacing rather than appending: loading season 2 drops any season-2
                    // episodes already in the list, then adds only the response's season-2
                    // episodes, so repeating a season never duplicates them.
                    val existingEpisodes = current.episodes.filterNot { it.seasonNumber == season }
                    val seasonEpisodes = response.episodes.filter { it.seasonNumber == season }
                    _details.value = current.copy(episodes = existingEpisodes + seasonEpisodes)
                    loadedSeasons.add(season)
                }
            loadingSeasons.remove(season)
        }
    }
}
