/*
 * Runs one text search at a time and publishes results, a loading flag and an error message. Each
 * call trims the query, records it as latestQuery and cancels the previous job. A blank query
 * clears results and loading at once without launching anything. Otherwise a job runs the
 * repository search and writes its outcome only while its query is still the latest.
 */
package com.norvito.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvito.app.model.SearchItem
import com.norvito.app.repository.SearchRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {
    private val repository = SearchRepository()
    private val _results = MutableStateFlow<List<SearchItem>>(emptyList())
    val results: StateFlow<List<SearchItem>> = _results
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private var searchJob: Job? = null
    private var latestQuery = ""

    fun search(query: String) {
        val trimmed = query.trim()
        latestQuery = trimmed
        searchJob?.cancel()
        _error.value = null
        if (trimmed.isBlank()) {
            // Loading is cleared here because the cancelled job's finally block sees isActive
            // false and leaves the flag alone.
            _loading.value = false
            _results.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            _loading.value = true
            // Only the most recent query may update the UI state; a cancelled job, even one for the
            // same query, writes nothing.
            try {
                val found = repository.search(trimmed)
                if (latestQuery == trimmed) _results.value = found
            } catch (e: Exception) {
                if (latestQuery == trimmed && isActive) {
                    _results.value = emptyList()
                    _error.value = e.message ?: "Search failed"
                }
            } finally {
                if (latestQuery == trimmed && isActive) _loading.value = false
            }
        }
    }
}
