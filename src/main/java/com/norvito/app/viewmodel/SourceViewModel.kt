/*
 * Scans streaming providers for one title or episode in parallel and publishes the merged stream
 * list, a loading flag, an error message and a status line. loadSources starts one scan job that
 * launches an addons request, unless fast is set, plus one request per provider. Each request is
 * bounded by a timeout, and the provider requests also by a shared 16-slot semaphore. Every answer
 * passes through requestProvider, which reads and fills a two-minute cache shared by all
 * instances. It then goes through merge, which deduplicates into one ordered map under a mutex and
 * republishes the list. cancelScanning and onCleared stop the job along with the repository and
 * network requests.
 */
package com.norvito.app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvito.app.model.StreamSource
import com.norvito.app.network.ApiClient
import com.norvito.app.repository.SourceRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class SourceViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SourceRepository(application.applicationContext)

    private val _sources = MutableStateFlow<List<StreamSource>>(emptyList())
    val sources: StateFlow<List<StreamSource>> = _sources.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _scanStatus = MutableStateFlow("Scanning providers...")
    val scanStatus: StateFlow<String> = _scanStatus.asStateFlow()

    // At most 16 provider requests run at the same time.
    private val providerSlots = Semaphore(16)

    /**
     * Key of the most recent scan, compared by loadSources to skip repeats and to decide whether
     * the visible list is kept.
     */
    private var lastRequestKey: String? = null
    private var scanJob: Job? = null

    fun cancelScanning() {
        scanJob?.cancel()
        scanJob = null
        // Repository and network cancellation runs on the IO dispatcher in its own coroutine, so
        // the state updates below take effect immediately without waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            repository.cancelSourceRequests()
            ApiClient.cancelAndEvictSourceRequests()
        }
        _loading.value = false
        _scanStatus.value = if (_sources.value.isEmpty()) "Scan stopped" else "${_sources.value.size} sources loaded"
    }

    fun releaseForPlayback(selected: StreamSource) {
        cancelScanning()
        // Only the chosen entry, matched by identity, keeps its isSelected value; every other
        // entry becomes a copy with null.
        _sources.value = _sources.value.map { source ->
            if (source === selected) source else source.copy(isSelected = null)
        }
        _error.value = null
    }

    fun loadSources(
        type: String,
        id: Int,
        season: Int,
        episode: Int,
        title: String? = null,
        year: String? = null,
        fast: Boolean = false,
        premiumUnlocked: Boolean = false,
        force: Boolean = false
    ) {
        // For example type "tv", id 42, season 1, episode 3, fast false and premium unlocked give
        // "tv:42:1:3:false:true". Title and year are not part of it.
        val requestKey = "$type:$id:$season:$episode:$fast:$premiumUnlocked"
        // Without force, a repeat of the same request is ignored while its scan is still running
        // or once it has produced sources. A same-key call whose earlier scan ended empty scans
        // again.
        if (!force && lastRequestKey == requestKey && scanJob?.isActive == true) return
        if (!force && lastRequestKey == requestKey && _sources.value.isNotEmpty()) return

        scanJob?.cancel()

        scanJob = viewModelScope.launch {
            // A rescan of the same key keeps the current list on screen until the first merge
            // replaces it. A new key clears the list first.
            val retainVisibleSources = lastRequestKey == requestKey
            lastRequestKey = requestKey
            if (!retainVisibleSources) {
                _sources.value = emptyList()
            }
            _loading.value = true
            _error.value = null
            _scanStatus.value = "Scanning providers..."
            
            // Merge all providers together so a fast/empty response from one
            // provider cannot replace results that already arrived from another.
            val mergedSources = linkedMapOf<String, StreamSource>()
            val mergeMutex = Mutex()
            // Holds the latest non-cancellation error. It is shown only if no provider contributed
            // any source.
            var lastFailure: Throwable? = null

            suspend fun requestProvider(
                type: String,
                id: Int,
                season: Int,
                episode: Int,
                title: String?,
                year: String?,
                provider: String?,
                scanFast: Boolean,
                timeoutMs: Long
            ): Result<List<StreamSource>>? {
                // Returns null when the deadline passes, which callers treat as no result. The
                // cache lookup, both repository calls and the retry delay all count against the
                // same deadline.
                return withTimeoutOrNull(timeoutMs) {
                    val cacheKey = providerCacheKey(
                        type,
                        id,
                        season,
                        episode,
                        title,
                        year,
                        provider
                    )
                    // A cached answer younger than two minutes skips the network entirely.
                    val cached = providerCache[cacheKey]
                    if (
                        cached != null &&
                        System.currentTimeMillis() - cached.savedAtMs <= PROVIDER_CACHE_TTL_MS
                    ) {
                        Log.i("DebflixProviderScan", "Reusing completed Source ${provider ?: "addons"}")
                        return@withTimeoutOrNull Result.success(cached.streams)
                    }

                    var result = repository.getSources(
                        type = type,
                        id = id,
                        season = season,
                        episode = episode,
                        title = title,
                        year = year,
                        includeFallback = scanFast,
                        provider = provider
                    )
                    // Providers in RETRY_ON_EMPTY get one more attempt after 350 ms when the first
                    // answer failed or was empty.
                    if (provider in RETRY_ON_EMPTY) {
                        val firstResult = result.getOrNull()
                        if (firstResult.isNullOrEmpty()) {
                            delay(350)
                            result = repository.getSources(
                                type = type,
                                id = id,
                                season = season,
                                episode = episode,
                                title = title,
                                year = year,
                                includeFallback = scanFast,
                                provider = provider
                            )
                        }
                    }
                    val returnedSources = result.getOrNull().orEmpty()
                    // Only non-empty answers are cached. An empty or failed answer is replaced by
                    // a still-fresh cached entry stored meanwhile, so a good result is not lost to
                    // a later empty one.
                    if (returnedSources.isNotEmpty()) {
                        providerCache[cacheKey] =
                            CachedProviderResult(returnedSources, System.currentTimeMillis())
                    } else {
                        providerCache[cacheKey]?.takeIf {
                            System.currentTimeMillis() - it.savedAtMs <= PROVIDER_CACHE_TTL_MS
                        }?.let { return@withTimeoutOrNull Result.success(it.streams) }
                    }
                    result
                }
            }

            suspend fun merge(result: Result<List<StreamSource>>) {
                val sources = result.getOrNull()
                if (sources != null) {
                    // Each batch is added and the list republished inside one lock, so concurrent
                    // merges cannot interleave.
                    mergeMutex.withLock {
                        // At most MAX_SOURCES_PER_SCAN entries are read from one answer. Once the
                        // map holds that many, nothing further is written to it, not even for keys
                        // already present.
                        sources.asSequence()
                            .take(MAX_SOURCES_PER_SCAN)
                            .forEach { source ->
                                val deduped = source.copy(isSelected = null)
                                // Entries are keyed by lowercased addon name, or source when addon
                                // is blank, plus stream URL, or id when the URL is blank. An addon
                                // "ABC" with URL "u" gives "abc|u". A repeated key overwrites the
                                // stored entry but keeps its original position in the map.
                                val addonName = (deduped.addon.takeIf { it.isNotBlank() } ?: deduped.source.orEmpty()).lowercase()
                                val streamKey = deduped.streamUrl.takeIf { it.isNotBlank() } ?: deduped.id
                                val key = "$addonName|$streamKey"
                                if (key.isNotBlank() && mergedSources.size < MAX_SOURCES_PER_SCAN) {
                                    mergedSources[key] = deduped
                                }
                            }
                        _sources.value = mergedSources.values.toList()
                    }
                    if (_sources.value.isNotEmpty()) {
                        _scanStatus.value = "${_sources.value.size} sources loaded · checking more"
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) return
                    lastFailure = error
                }
            }

            // Without premium access no numbered provider is scanned. That leaves only the addons
            // request when fast is false, and no request at all when fast is true.
            val providers = when {
                !premiumUnlocked -> {
                    Log.i("DebflixProviderScan", "Premium access locked - skipping premium providers")
                    emptyList()
                }
                fast -> FAST_ANDROID_PROVIDERS
                else -> ANDROID_SOURCE_PROVIDERS
            }

            coroutineScope {
                val activeScans = mutableListOf<Job>()
                // The addons request does not take a semaphore slot and uses a fixed 25-second
                // timeout.
                if (!fast) {
                    activeScans += launch {
                        requestProvider(
                            type = type,
                            id = id,
                            season = season,
                            episode = episode,
                            title = title,
                            year = year,
                            provider = "addons",
                            scanFast = false,
                            timeoutMs = 25_000L
                        )?.let { merge(it) }
                    }
                }

                providers.forEach { provider ->
                    activeScans += launch {
                        providerSlots.withPermit {
                            Log.i("DebflixProviderScan", "Starting Source $provider")
                            // Provider "10" is the only one requested with includeFallback set.
                            val fallback = provider == "10"
                            val outcome = requestProvider(
                                type = type,
                                id = id,
                                season = season,
                                episode = episode,
                                title = title,
                                year = year,
                                provider = provider,
                                scanFast = fallback,
                                timeoutMs = providerTimeout(provider)
                            )
                            // A timed-out provider is only logged; it neither adds sources nor
                            // sets lastFailure.
                            if (outcome == null) {
                                Log.w("DebflixProviderScan", "Source $provider exceeded its deadline")
                            } else {
                                val returned = outcome.getOrNull()?.size ?: 0
                                val reason = outcome.exceptionOrNull()?.message?.let { ": $it" }.orEmpty()
                                Log.i("DebflixProviderScan", "Source $provider returned $returned stream(s)$reason")
                                merge(outcome)
                            }
                        }
                    }
                }
                // coroutineScope returns only after every launched request has finished or timed
                // out, so the final status below reflects the whole scan.
                activeScans.joinAll()
            }

            // The full merged list is republished. When nothing merged, an error appears only if
            // some provider actually failed; otherwise only the "No playable sources found" status
            // is set.
            if (mergedSources.isNotEmpty()) {
                _sources.value = mergedSources.values.toList()
            } else if (lastFailure != null) {
                _error.value = lastFailure?.message ?: "Unable to load sources"
            }

            _scanStatus.value = if (_sources.value.isEmpty()) "No playable sources found" else "${_sources.value.size} sources loaded"
            _loading.value = false
        }
    }

    private fun providerTimeout(provider: String): Long {
        return when (provider) {
            "10" -> 12_000L
            "8" -> 70_000L
            "6", "7", "9", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22" -> 55_000L
            else -> 25_000L
        }
    }

    override fun onCleared() {
        scanJob?.cancel()
        // Called directly rather than launched, because viewModelScope is cancelled when the model
        // is cleared.
        repository.cancelSourceRequests()
        ApiClient.cancelAndEvictSourceRequests()
        super.onCleared()
    }

    /**
     * For example "tv", 42, 1, 3 and provider "8" give "tv:42:1:3:8", and a null provider becomes
     * "addons". Title and year are accepted but not part of the key.
     */
    private fun providerCacheKey(
        type: String,
        id: Int,
        season: Int,
        episode: Int,
        title: String?,
        year: String?,
        provider: String?
    ): String {
        return listOf(type, id, season, episode, provider ?: "addons").joinToString(":")
    }

    private data class CachedProviderResult(
        val streams: List<StreamSource>,
        val savedAtMs: Long
    )

    companion object {
        private const val MAX_SOURCES_PER_SCAN = 1_000
        private const val PROVIDER_CACHE_TTL_MS = 2 * 60_000L
        /**
         * Lives in the companion object, so cached answers outlive a single view model and are
         * shared by all its instances in the process.
         */
        private val providerCache = ConcurrentHashMap<String, CachedProviderResult>()

        private val FAST_ANDROID_PROVIDERS = listOf(
            "27", "26", "25", "10", "4", "3", "2", "24", "18",
            "19", "20", "21", "22", "15", "14", "8", "7", "12", "9", "11",
            "16", "17", "13", "6", "1"
        )
        private val ANDROID_SOURCE_PROVIDERS = listOf(
            "27", "26", "25", "10", "4", "3", "2", "24", "18",
            "19", "20", "21", "22", "15", "14", "8", "7", "12", "9", "11",
            "16", "17", "13", "6", "1"
        )
        private val RETRY_ON_EMPTY = setOf("8", "9", "13")
    }
}

/**
 * Looks, ignoring case, for "premium source" followed by whitespace and a number anywhere in the
 * addon, source, title and filename joined by spaces. A null source contributes an empty string.
 */
private fun StreamSource.isNumberedPremiumSource(): Boolean {
    val haystack = "${addon} ${source ?: ""} $title $filename"
    return Regex("premium source\\s+\\d+", RegexOption.IGNORE_CASE).containsMatchIn(haystack)
}
