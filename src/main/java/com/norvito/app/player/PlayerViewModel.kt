/*
 * Holds the player screen's state as private mutable flows, each exposed read-only as a StateFlow
 * for the UI to collect. Setters replace single values: stream, loading, buffering, error, aspect
 * mode, playback speed, track lists and selected tracks. releasePlayerState and reset each clear a
 * different subset of this state. loadLogo reads ids from PlayerManager, fetches images once, and
 * writes the chosen logo URL to both this model and PlayerManager.
 */
package com.norvito.app.player

import androidx.lifecycle.ViewModel
import com.norvito.app.model.LogoResponse
import com.norvito.app.model.StreamSource
import com.norvito.app.network.ApiClient
import com.norvito.app.network.serviceUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayerViewModel : ViewModel() {

    private val _stream = MutableStateFlow<StreamSource?>(null)
    val stream: StateFlow<StreamSource?> = _stream.asStateFlow()

    /**
     * Starts true so the screen shows a loading state before any stream has been set.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _buffering = MutableStateFlow(false)
    val buffering: StateFlow<Boolean> = _buffering.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _aspectMode = MutableStateFlow(AspectMode.FILL)
    val aspectMode: StateFlow<AspectMode> = _aspectMode.asStateFlow()

    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _audioTrack = MutableStateFlow<AudioTrack?>(null)
    val audioTrack: StateFlow<AudioTrack?> = _audioTrack.asStateFlow()

    /**
     * Blank means no logo yet, and loadLogo only makes a request while this is blank.
     */
    private val _logoUrl = MutableStateFlow("")
    val logoUrl: StateFlow<String> = _logoUrl.asStateFlow()

    private val _audioTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val audioTracks: StateFlow<List<AudioTrack>> = _audioTracks.asStateFlow()

    private val _subtitleTracks = MutableStateFlow<List<SubtitleTrack>>(emptyList())
    val subtitleTracks: StateFlow<List<SubtitleTrack>> = _subtitleTracks.asStateFlow()

    private val _subtitleTrack = MutableStateFlow<SubtitleTrack?>(null)
    val subtitleTrack: StateFlow<SubtitleTrack?> = _subtitleTrack.asStateFlow()

    /**
     * Sets loading and buffering and clears any old error, so the UI treats the new source as not
     * yet playable until setLoading or setBuffering change those values.
     */
    fun setStream(stream: StreamSource) {
        _stream.value = stream
        _loading.value = true
        _buffering.value = true
        _error.value = null
    }

    /**
     * Unlike releasePlayerState, this leaves track lists, selections, loading and error as they
     * are.
     */
    fun clearStream() {
        _stream.value = null
    }

    /**
     * Drops the stream and all track and status state, but keeps aspect mode, playback speed and
     * logo URL.
     */
    fun releasePlayerState() {
        _stream.value = null
        _audioTracks.value = emptyList()
        _subtitleTracks.value = emptyList()
        _audioTrack.value = null
        _subtitleTrack.value = null
        _loading.value = false
        _buffering.value = false
        _error.value = null
    }

    fun setLoading(value: Boolean) {
        _loading.value = value
    }

    fun setBuffering(value: Boolean) {
        _buffering.value = value
    }

    fun setError(message: String?) {
        _error.value = message
    }

    fun setAspectMode(mode: AspectMode) {
        _aspectMode.value = mode
    }

    /**
     * Steps through the seven modes in a fixed cycle, e.g. FILL goes to ZOOM and STRETCH wraps
     * back to FIT, and returns the new mode so the caller need not read the flow.
     */
    fun nextAspectMode(): AspectMode {
        val next = when (_aspectMode.value) {
            AspectMode.FIT -> AspectMode.FILL
            AspectMode.FILL -> AspectMode.ZOOM
            AspectMode.ZOOM -> AspectMode.CROP
            AspectMode.CROP -> AspectMode.RATIO_16_9
            AspectMode.RATIO_16_9 -> AspectMode.RATIO_16_10
            AspectMode.RATIO_16_10 -> AspectMode.STRETCH
            AspectMode.STRETCH -> AspectMode.FIT
        }
        _aspectMode.value = next
        return next
    }

    fun setAudioTracks(tracks: List<AudioTrack>) {
        _audioTracks.value = tracks
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
    }

    fun selectAudioTrack(track: AudioTrack) {
        _audioTrack.value = track
    }

    /**
     * Passing null selects no subtitle track.
     */
    fun selectSubtitleTrack(track: SubtitleTrack?) {
        _subtitleTrack.value = track
    }

    fun setSubtitleTracks(tracks: List<SubtitleTrack>) {
        _subtitleTracks.value = tracks
    }

    /**
     * Restores user choices to defaults (speed 1, FILL, no selected tracks) and sets loading, but
     * keeps the stream, the track lists and the logo.
     */
    fun reset() {
        _loading.value = true
        _buffering.value = false
        _error.value = null
        _playbackSpeed.value = 1f
        _audioTrack.value = null
        _subtitleTrack.value = null
        _aspectMode.value = AspectMode.FILL
    }

    fun loadLogo() {
        // Skips the request when the id is 0 or a logo was already found, so repeated calls make
        // at most one successful lookup.
        if (PlayerManager.tmdbId == 0 || _logoUrl.value.isNotBlank()) return
        ApiClient.api.getImages(PlayerManager.mediaType, PlayerManager.tmdbId)
            .enqueue(object : Callback<LogoResponse> {
                override fun onResponse(call: Call<LogoResponse>, response: Response<LogoResponse>) {
                    // Prefers a logo tagged "en", else the first logo in any language; a null body
                    // or empty list leaves the URL blank, so a later call tries again.
                    val logo = response.body()?.logos?.firstOrNull { it.iso_639_1 == "en" }
                        ?: response.body()?.logos?.firstOrNull()
                    if (logo != null) {
                        val url = serviceUrl("https://image.tmdb.org/t/p/original${logo.file_path}")
                        _logoUrl.value = url
                        // The same URL is stored on PlayerManager, which also supplies the ids
                        // used above.
                        PlayerManager.logoUrl = url
                    }
                }
                override fun onFailure(call: Call<LogoResponse>, t: Throwable) {}
            })

    }
}
