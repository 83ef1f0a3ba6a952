/*
 * Wraps libmpv in an Android view and drives playback for one stream source at a time.
 * initializeSafely copies assets, starts the native player and attaches the event and log
 * observers only when a native handle exists; initOptions and observeProperties supply the options
 * and observed property names. loadSource stores per-source state (resume position, pending
 * external audio, headers, HLS bitrate) and sends loadfile only when the URL or headers differ
 * from the last load. The FILE_LOADED event later consumes and clears that pending audio and
 * resume state. The other controls read or write mpv properties directly, and destroySafely
 * detaches observers and destroys the player on a background thread.
 */
package com.norvito.app.player

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import com.norvito.app.model.StreamAudioTrack
import com.norvito.app.model.StreamSource
import `is`.xyz.mpv.BaseMPVView
import `is`.xyz.mpv.MPV
import `is`.xyz.mpv.MPVNode
import `is`.xyz.mpv.Utils
import com.norvito.app.network.serviceUrl
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Every playback method goes through the inherited mpv handle, so callers are expected to check
 * isReady first; loadSource enforces this itself.
 */
internal class DebflixMpvView(
    context: Context,
    attrs: AttributeSet? = null,
) : BaseMPVView(context, attrs) {
    /**
     * Set only by initializeSafely and cleared by destroySafely; isReady also asks mpv, so a lost
     * native handle counts as not ready.
     */
    private var initialized = false
    /**
     * Last URL and headers handed to loadfile; loadSource compares against them to skip reloading
     * an unchanged source.
     */
    private var loadedUrl: String? = null
    private var loadedHeaders: Map<String, String> = emptyMap()
    private var debugEventObserver: MPV.EventObserver? = null
    private var debugLogObserver: MPV.LogObserver? = null
    /**
     * elapsedRealtimeNanos stamps used only for timing logs; zero means unset, and elapsedMs then
     * reports 0.0.
     */
    private var sourceClickAtNanos: Long = 0L
    private var loadStartedAtNanos: Long = 0L
    /**
     * One-shot guards so each timing event is logged once per loadSource; both are reset there.
     */
    private var firstFrameLogged = false
    private var firstHttpResponseLogged = false

    /**
     * Converts a nanosecond stamp to elapsed milliseconds, e.g. started at 1_000_000_000 and now
     * 1_250_500_000 gives 250.5.
     */
    private fun elapsedMs(fromNanos: Long): Double {
        if (fromNanos <= 0L) return 0.0
        return (SystemClock.elapsedRealtimeNanos() - fromNanos) / 1_000_000.0
    }

    /**
     * detail is appended without a separator, so callers begin it with a space.
     */
    private fun timingLog(event: String, detail: String = "") {
        val sinceClick = "%.1f".format(elapsedMs(sourceClickAtNanos))
        val sinceLoad = "%.1f".format(elapsedMs(loadStartedAtNanos))
        Log.i("DebflixPlaybackTiming", "$event click_ms=$sinceClick loadfile_ms=$sinceLoad$detail")
    }

    /**
     * Observers are attached only after a successful initialize; on failure the surface callback
     * is removed so the holder stops delivering surface events to this view.
     */
    @Throws(IOException::class)
    fun initializeSafely(context: Context): Boolean {
        Utils.copyAssets(context)
        val configDir = context.filesDir.path
        val cacheDir = context.cacheDir.path
        initialize(configDir, cacheDir)
        initialized = mpv.isInitialized()
        if (!initialized) {
            runCatching { holder.removeCallback(this) }
            Log.e("DebflixMPV", "libmpv initialize returned without a native handle")
        } else {
            attachDebugObservers()
        }
        return initialized
    }

    fun isReady(): Boolean = initialized && mpv.isInitialized()

    /**
     * Each option is set inside runCatching, so one rejected option does not stop the rest from
     * being applied.
     */
    override fun initOptions() {
        val options = buildList {
            add("profile" to "fast")
            add("hwdec" to "auto")
            add("volume-max" to "150")
            add("msg-level" to "all=warn")
            add("tls-verify" to "yes")
            add("tls-ca-file" to "${context.filesDir.path}/cacert.pem")
            add("demuxer-max-bytes" to "${mpvForwardCacheBytes()}")
            add("demuxer-max-back-bytes" to "${mpvBackCacheBytes()}")
            add("ytdl" to "no")
            add("vd-lavc-film-grain" to "cpu")
        }
        setVo("gpu-next")
        options.forEach { (key, value) ->
            runCatching { mpv.setOptionString(key, value) }
        }
        runCatching { mpv.setPropertyBoolean("keep-open", true) }
        runCatching { mpv.setPropertyBoolean("input-default-bindings", true) }
        runCatching { mpv.setPropertyBoolean("audio-fallback-to-null", true) }
    }

    /**
     * Nothing is applied after initialization; loadSource and the setters adjust properties per
     * source instead.
     */
    override fun postInitOptions() = Unit

    /**
     * The format codes come from the companion object; the debug observer ignores property
     * callbacks, and snapshot polls these same properties instead.
     */
    override fun observeProperties() {
        mapOf(
            "pause" to MPV_FORMAT_FLAG,
            "paused-for-cache" to MPV_FORMAT_FLAG,
            "core-idle" to MPV_FORMAT_FLAG,
            "eof-reached" to MPV_FORMAT_FLAG,
            "seeking" to MPV_FORMAT_FLAG,
            "cache-buffering-state" to MPV_FORMAT_INT64,
            "duration" to MPV_FORMAT_DOUBLE,
            "time-pos" to MPV_FORMAT_DOUBLE,
            "demuxer-cache-time" to MPV_FORMAT_DOUBLE,
            "speed" to MPV_FORMAT_DOUBLE,
        ).forEach { (name, format) -> mpv.observeProperty(name, format) }
    }

    /**
     * Written by loadSource and consumed once, then cleared, by the FILE_LOADED branch of the
     * event observer.
     */
    private var pendingAudioUrl: String? = null
    private var pendingAudioTracks: List<StreamAudioTrack> = emptyList()
    private var pendingResumePositionMs: Long = 0L

    /**
     * Both observers are kept in fields so destroySafely can remove exactly these instances.
     */
    private fun attachDebugObservers() {
        val eventObserver = object : MPV.EventObserver {
            override fun eventProperty(property: String) = Unit
            override fun eventProperty(property: String, value: Boolean) = Unit
            override fun eventProperty(property: String, value: String) = Unit
            override fun eventProperty(property: String, value: Double) = Unit
            override fun eventProperty(property: String, value: Long) = Unit
            override fun eventProperty(property: String, value: MPVNode) = Unit

            // Only file-loaded and playback-restart do work here; every other id is just logged by
            // name.
            override fun event(eventId: Int, data: MPVNode) {
                // mpv event ids: 1 shutdown, 6 start-file, 7 end-file, 8 file-loaded, 21 playback-restart
                val eventName = when (eventId) {
                    1 -> "SHUTDOWN"
                    6 -> "START_FILE"
                    7 -> "END_FILE"
                    8 -> "FILE_LOADED"
                    21 -> "PLAYBACK_RESTART"
                    else -> "EVENT_$eventId"
                }
                Log.d("DebflixMPV", "mpv event=$eventName")
                // A non-empty track list takes priority; otherwise a single audioUrl becomes one
                // track named "Hindi", and with neither nothing is added.
                if (eventId == 8) {
                    timingLog("file_loaded")
                    val tracks = pendingAudioTracks.ifEmpty {
                        pendingAudioUrl?.let { listOf(StreamAudioTrack("Hindi", it)) } ?: emptyList()
                    }
                    // Cleared before adding, so a later FILE_LOADED for the same load does not add
                    // the tracks a second time.
                    pendingAudioUrl = null
                    pendingAudioTracks = emptyList()
                    // Track URLs beginning with "/" are resolved through serviceUrl; any other URL
                    // is passed to audio-add unchanged.
                    tracks.forEachIndexed { index, track ->
                        val url = if (track.url.startsWith("/")) serviceUrl("https://media-host.example${track.url}") else track.url
                        // Only the first external track is selected; the rest are just added
                        val flag = if (index == 0) "select" else "auto"
                        Log.d("DebflixMPV", "Adding external audio track #$index (${track.name}): ${url.take(120)}")
                        runCatching { mpv.command("audio-add", url, flag, track.name) }
                            .onSuccess { Log.d("DebflixMPV", "Successfully added audio track ${track.name}") }
                            .onFailure { Log.e("DebflixMPV", "Failed to add audio track ${track.name}", it) }
                    }
                    // Read and zeroed before seeking, so the resume seek happens at most once;
                    // seekTo converts milliseconds to seconds.
                    val resumeMs = pendingResumePositionMs
                    pendingResumePositionMs = 0L
                    if (resumeMs > 0L) {
                        runCatching { seekTo(resumeMs) }
                            .onSuccess { timingLog("resume_seek_after_file_loaded", " position_ms=$resumeMs") }
                            .onFailure { Log.e("DebflixMPV", "resume seek failed after FILE_LOADED", it) }
                    }
                } else if (eventId == 21 && !firstFrameLogged) {
                    // Playback-restart also fires after seeks, so the flag keeps only the first
                    // one after a load as the first-frame mark.
                    firstFrameLogged = true
                    timingLog("first_frame_playback_restart")
                }
            }
        }
        debugEventObserver = eventObserver
        mpv.addObserver(eventObserver)

        val logObserver = object : MPV.LogObserver {
            override fun logMessage(prefix: String, level: Int, text: String) {
                // Matches "http" in either prefix or text, ignoring case; whitespace runs collapse
                // to single spaces and the text is cut to 180 characters.
                if (!firstHttpResponseLogged && (prefix.contains("http", true) || text.contains("http", true))) {
                    firstHttpResponseLogged = true
                    timingLog("first_http_network_signal", " mpv=${text.trim().replace(Regex("\\s+"), " ").take(180)}")
                }
                // Keep warnings and worse, plus anything mentioning errors, failures or HTTP
                val shouldKeep = level <= 30 ||
                    text.contains("error", true) ||
                    text.contains("failed", true) ||
                    text.contains("http", true)
                if (!shouldKeep) return
                Log.d("DebflixMPV", "mpv log [$level][$prefix] $text")
            }
        }
        debugLogObserver = logObserver
        mpv.addLogObserver(logObserver)
    }

    /**
     * Throws IllegalStateException when not ready. sourceClickAtNanos may be 0, which makes
     * click_ms log as 0.0.
     */
    fun loadSource(source: StreamSource, resumePositionMs: Long = 0L, sourceClickAtNanos: Long = 0L) {
        if (!isReady()) error("MPV is not initialized")
        this.sourceClickAtNanos = sourceClickAtNanos
        loadStartedAtNanos = SystemClock.elapsedRealtimeNanos()
        val sourceText = source.source.orEmpty()
        val addonText = source.addon
        
        // Lowercased once so the provider checks below match regardless of case.
        val rawCombined = "$sourceText $addonText".lowercase()
        val isPremium10OrCTG = rawCombined.contains("premium source 10") || source.streamUrl.contains("ctgfun.com", ignoreCase = true)
        val isGoogleUserContent = source.streamUrl.contains("video-downloads.googleusercontent.com", ignoreCase = true)
        // A source counts as HLS when its type is M3U8 or its URL contains ".m3u8" or "/pl/"; any
        // one match drops the resume position.
        val isLinearOrNonSeekable = source.streamType.equals("M3U8", ignoreCase = true) || 
                                     source.streamUrl.contains(".m3u8", ignoreCase = true) || 
                                     source.streamUrl.contains("/pl/", ignoreCase = true)
                                     
        // Resume is only applied to non-HLS sources outside the excluded providers
        pendingResumePositionMs = if (isPremium10OrCTG || isGoogleUserContent || isLinearOrNonSeekable) 0L else resumePositionMs
        
        // A blank audioUrl becomes null, so FILE_LOADED adds no fallback track for it.
        pendingAudioUrl = source.audioUrl?.takeIf { it.isNotBlank() }?.let { url ->
            if (url.startsWith("/")) serviceUrl("https://media-host.example$url") else url
        }
        pendingAudioTracks = source.audioTracks
        // Timing guards are reset before loadfile, so this load's first HTTP log and first frame
        // are measured.
        firstHttpResponseLogged = false
        firstFrameLogged = false
        val headers = playbackHeaders(source)
        Log.d(
            "DebflixMPV",
            "loadSource provider=${source.source ?: source.addon} type=${source.streamType.orEmpty()} url=${source.streamUrl.take(180)} headers=${headers.keys.joinToString()}",
        )
        // Both comparisons are made before the fields are overwritten; a repeat call with the same
        // URL and headers skips loadfile and only unpauses.
        val headersChanged = loadedHeaders != headers
        val urlChanged = loadedUrl != source.streamUrl
        loadedUrl = source.streamUrl
        loadedHeaders = headers
        // Headers go to mpv before loadfile so the new request is made with them.
        applyHeaders(headers)
        // Resets hardware decoding to "auto" on every load, overriding the mode last chosen
        // through setDecoderMode.
        mpv.setPropertyString("hwdec", "auto")
        
        // targetBitrate is either an Int or the text "max"; toString gives the property its string
        // form in both cases.
        val targetBitrate = if (rawCombined.contains("premium source 17") || rawCombined.contains("multimovies")) 1240535 else "max"
        mpv.setPropertyString("hls-bitrate", targetBitrate.toString())
        
        // Same "/"-prefix resolution as the audio URLs; the comparison above uses the raw
        // streamUrl, not this resolved one.
        val urlToLoad = if (source.streamUrl.startsWith("/")) serviceUrl("https://media-host.example${source.streamUrl}") else source.streamUrl
        if (urlChanged || headersChanged) {
            val sourceName = source.source ?: source.addon
            timingLog("loadfile_handoff", " provider=$sourceName url=${urlToLoad.take(180)}")
            mpv.command("loadfile", urlToLoad, "replace")
        }
        // Runs whether or not a reload happened, so loadSource always leaves playback unpaused.
        mpv.setPropertyBoolean("pause", false)
    }

    /**
     * Missing pause reads as paused, other missing flags as false, and cacheBusy needs a buffering
     * state of 0..99. Example: not paused, not eof, seeking true makes the inner term false, so
     * bufferingActive is true. Playing with core-idle false and no cache activity makes it true,
     * so bufferingActive is false. The third value is true only when playing, not buffering, not
     * idle and not at eof. The last value is the larger of position and demuxer cache time.
     */
    fun snapshot(): MpvSnapshot {
        val paused = mpv.getPropertyBoolean("pause") ?: true
        val cachePaused = mpv.getPropertyBoolean("paused-for-cache") ?: false
        val coreIdle = mpv.getPropertyBoolean("core-idle") ?: false
        val eof = mpv.getPropertyBoolean("eof-reached") ?: false
        val seeking = mpv.getPropertyBoolean("seeking") ?: false
        val cacheBufferingState = mpv.getPropertyInt("cache-buffering-state")
        val durationMs = mpv.getPropertyDouble("duration").toMs()
        val positionMs = mpv.getPropertyDouble("time-pos").toMs()
        val cacheTimeMs = mpv.getPropertyDouble("demuxer-cache-time").toMs()
        val cacheBusy = cacheBufferingState != null && cacheBufferingState in 0..99
        val bufferingActive = cachePaused || !(paused || eof || (!seeking && !cacheBusy && (!coreIdle || durationMs > 0L)))
        return MpvSnapshot(
            bufferingActive,
            cachePaused || cacheBusy,
            !paused && !bufferingActive && !coreIdle && !eof,
            durationMs,
            positionMs,
            maxOf(positionMs, cacheTimeMs),
        )
    }

    /**
     * An unreadable pause state counts as paused, so a toggle then starts playback.
     */
    fun togglePlayPause() {
        val paused = mpv.getPropertyBoolean("pause") ?: true
        mpv.setPropertyBoolean("pause", !paused)
    }

    fun setPaused(paused: Boolean) = mpv.setPropertyBoolean("pause", paused)

    val isPaused: Boolean
        get() = mpv.getPropertyBoolean("pause") ?: true

    /**
     * Negatives clamp to 0; 90_500 ms is sent as "90.5" seconds absolute.
     */
    fun seekTo(positionMs: Long) {
        mpv.command("seek", (positionMs.coerceAtLeast(0L) / 1000.0).toString(), "absolute")
    }

    /**
     * Not clamped, so -10_000 becomes "-10.0" seconds relative, and mpv handles the bounds.
     */
    fun seekBy(offsetMs: Long) {
        mpv.command("seek", (offsetMs / 1000.0).toString(), "relative")
    }

    /**
     * Clamped to 0.25..4, so 8f is sent as 4.0.
     */
    fun setSpeed(speed: Float) {
        mpv.setPropertyDouble("speed", speed.coerceIn(0.25f, 4f).toDouble())
    }

    /**
     * Reads and writes are clamped to 0..150, matching the volume-max option; an unreadable volume
     * reports 100.
     */
    var volumePercent: Int
        get() = (mpv.getPropertyDouble("volume") ?: 100.0).toInt().coerceIn(0, 150)
        set(value) = mpv.setPropertyDouble("volume", value.coerceIn(0, 150).toDouble())

    /**
     * Only the exact string "HW" picks auto-safe and anything else disables hardware decoding;
     * video-reload runs only if the value changed and a URL has been loaded.
     */
    fun setDecoderMode(mode: String) {
        val desired = if (mode == "HW") "auto-safe" else "no"
        if (mpv.getPropertyString("hwdec") != desired) {
            mpv.setPropertyString("hwdec", desired)
            if (loadedUrl != null) {
                runCatching { mpv.command("video-reload") }
            }
        }
    }

    /**
     * An unknown preset yields an empty string, which clears the audio filter chain.
     */
    fun setEqualizer(preset: String) {
        val filter = when (preset) {
            "Bass Boost" -> "lavfi=[equalizer=f=80:t=q:w=1:g=7,equalizer=f=180:t=q:w=1:g=4]"
            "Voice" -> "lavfi=[equalizer=f=250:t=q:w=1:g=-3,equalizer=f=1800:t=q:w=1:g=5,equalizer=f=3500:t=q:w=1:g=3]"
            "Night" -> "lavfi=[acompressor=threshold=0.12:ratio=4:attack=20:release=250]"
            else -> ""
        }
        mpv.setPropertyString("af", filter)
    }

    /**
     * panscan 0 fits the whole frame, 1 fills the view and 0.5 is in between; FILL and STRETCH are
     * handled the same, and only the ratio modes override the aspect.
     */
    fun applyAspectMode(mode: AspectMode) {
        when (mode) {
            AspectMode.FIT -> {
                mpv.setPropertyDouble("panscan", 0.0)
                mpv.setPropertyString("video-aspect-override", "no")
            }
            AspectMode.FILL, AspectMode.STRETCH -> {
                mpv.setPropertyDouble("panscan", 1.0)
                mpv.setPropertyString("video-aspect-override", "no")
            }
            AspectMode.ZOOM, AspectMode.CROP -> {
                mpv.setPropertyDouble("panscan", 0.5)
                mpv.setPropertyString("video-aspect-override", "no")
            }
            AspectMode.RATIO_16_9 -> {
                mpv.setPropertyDouble("panscan", 0.0)
                mpv.setPropertyString("video-aspect-override", "16:9")
            }
            AspectMode.RATIO_16_10 -> {
                mpv.setPropertyDouble("panscan", 0.0)
                mpv.setPropertyString("video-aspect-override", "16:10")
            }
        }
    }

    /**
     * Failures are swallowed, so an out-of-range delay leaves the previous value in place.
     */
    fun setAudioDelay(seconds: Double) {
        runCatching { mpv.setPropertyDouble("audio-delay", seconds) }
    }

    /**
     * Custom names come from the current stream held by PlayerManager, using the same "Hindi"
     * fallback as FILE_LOADED.
     */
    fun audioTracks(): List<AudioTrack> {
        val mpvTracks = tracksOfType("audio")
        val customTracks = PlayerManager.currentStream?.audioTracks.orEmpty().ifEmpty {
            PlayerManager.currentStream?.audioUrl?.takeIf { it.isNotBlank() }?.let {
                listOf(StreamAudioTrack("Hindi", it))
            } ?: emptyList()
        }
        
        if (mpvTracks.isNotEmpty()) {
             // External tracks are appended last, so the tail of the mpv list maps onto the custom tracks
             val startIndex = mpvTracks.size - customTracks.size
             return mpvTracks.mapIndexed { index, track -> 
                 val customName = if (index >= startIndex && customTracks.isNotEmpty()) {
                     customTracks.getOrNull(index - startIndex)?.name
                 } else {
                     null
                 }
                 AudioTrack(
                     track.id,
                     index,
                     customName?.takeIf { it.isNotBlank() }
                         ?: track.label.takeIf { it.isNotBlank() }
                         ?: "Audio ${track.id}",
                     customName ?: track.language ?: "Audio",
                 ) 
            }
        }

        // Used before mpv reports any tracks; ids are synthetic and 1-based, and blank names show
        // as "Hindi".
        if (customTracks.isNotEmpty()) {
            return customTracks.mapIndexed { index, track ->
                val displayName = track.name.ifBlank { "Hindi" }
                AudioTrack(
                    index + 1,
                    index,
                    displayName,
                    displayName,
                )
            }
        }

        return emptyList()
    }

    /**
     * Positions count only subtitle entries, and a missing language is reported as "Unknown".
     */
    fun subtitleTracks(): List<SubtitleTrack> = tracksOfType("sub").mapIndexed { index, track ->
        SubtitleTrack(track.id, index, track.label, track.language ?: "Unknown")
    }

    /**
     * With mpv tracks present the choice is made through aid; otherwise trackIndex picks a custom
     * track, which is added and selected as a new external track.
     */
    fun selectAudioTrack(track: AudioTrack) {
        val customTracks = PlayerManager.currentStream?.audioTracks.orEmpty().ifEmpty {
            PlayerManager.currentStream?.audioUrl?.takeIf { it.isNotBlank() }?.let {
                listOf(StreamAudioTrack("Hindi", it))
            } ?: emptyList()
        }
        
        val mpvTracks = tracksOfType("audio")
        Log.d(
            "DebflixMPV",
            "selectAudioTrack: label=${track.label} trackIndex=${track.trackIndex} groupIndex=${track.groupIndex} mpvTracks=${mpvTracks.size}",
        )

        if (mpvTracks.isNotEmpty()) {
            runCatching {
                // aid is set from groupIndex twice, first as an integer and then as a string, both
                // inside one runCatching.
                mpv.setPropertyInt("aid", track.groupIndex)
                mpv.setPropertyString("aid", track.groupIndex.toString())
            }
        } else if (track.trackIndex >= 0 && track.trackIndex < customTracks.size) {
            val customTrack = customTracks[track.trackIndex]
            val finalUrl = if (customTrack.url.startsWith("/")) serviceUrl("https://media-host.example${customTrack.url}") else customTrack.url
            Log.d("DebflixMPV", "selectAudioTrack: Adding & selecting external audio track: ${finalUrl.take(120)}")
            runCatching { mpv.command("audio-add", finalUrl, "select", customTrack.name) }
        }
    }

    fun selectSubtitleTrack(track: SubtitleTrack) {
        // Takes groupIndex as the mpv sid directly; "no" in disableSubtitle switches subtitles
        // off.
        mpv.setPropertyInt("sid", track.groupIndex)
    }

    fun disableSubtitle() {
        mpv.setPropertyString("sid", "no")
    }

    /**
     * Synchronized, so concurrent calls run one at a time; the second sees initialized false and
     * only removes the surface callback.
     */
    @Synchronized
    fun destroySafely() {
        val wasInitialized = initialized
        // State is cleared before any native call, so isReady turns false at once and the next
        // loadSource always reloads.
        initialized = false
        loadedUrl = null
        loadedHeaders = emptyMap()
        debugEventObserver?.let { observer -> runCatching { mpv.removeObserver(observer) } }
        debugLogObserver?.let { observer -> runCatching { mpv.removeLogObserver(observer) } }
        debugEventObserver = null
        debugLogObserver = null
        if (!wasInitialized || !mpv.isInitialized()) {
            runCatching { holder.removeCallback(this) }
            return
        }
        // Surface events no longer reach mpv once it is torn down.
        runCatching { holder.removeCallback(this) }
        // Stop and pause run before destroy, each guarded so one failure does not block teardown.
        runCatching { mpv.command("stop") }
        runCatching { mpv.setPropertyBoolean("pause", true) }
        // destroy runs on its own thread, so the caller does not wait for native teardown; the
        // thread ends once it is done.
        Executors.newSingleThreadExecutor().apply {
            // shutdown accepts no new tasks but lets the queued destroy finish, after which the
            // thread ends.
            execute { runCatching { mpv.destroy() } }
            shutdown()
        }
    }

    /**
     * Drops proxy-specific x-vercel-, x-invocation- and x-matched- headers plus Range; for URLs
     * matching the two host patterns it forces Origin, Referer and User-Agent.
     */
    private fun playbackHeaders(source: StreamSource): Map<String, String> {
        val filteredHeaders = source.proxyHeaders.filterKeys { key ->
            !key.startsWith("x-vercel-", ignoreCase = true) &&
                !key.startsWith("x-invocation-", ignoreCase = true) &&
                !key.startsWith("x-matched-", ignoreCase = true) &&
                !key.equals("Range", ignoreCase = true)
        }.toMutableMap()

        val urlStr = source.streamUrl
        if (urlStr.contains("ironwallnet.net", ignoreCase = true) || 
            urlStr.contains("moon.", ignoreCase = true)) {
            filteredHeaders["Origin"] = "https://player.videasy.to"
            filteredHeaders["Referer"] = "https://player.videasy.to/"
            filteredHeaders["User-Agent"] = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
        }

        // The result starts with User-Agent, Accept and Accept-Language; filtered entries with the
        // same key overwrite those values in place, and entries with a blank key or value are
        // dropped.
        val userAgent = filteredHeaders["User-Agent"]
            ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        return linkedMapOf(
            "User-Agent" to userAgent,
            "Accept" to "*/*",
            "Accept-Language" to "en-US,en;q=0.9",
        ).apply {
            filteredHeaders.forEach { (key, value) -> if (key.isNotBlank() && value.isNotBlank()) put(key, value) }
        }
    }

    /**
     * User-Agent and Referer go to their own mpv properties, and the rest are joined into
     * http-header-fields.
     */
    private fun applyHeaders(headers: Map<String, String>) {
        if (headers.isEmpty()) {
            mpv.setPropertyString("http-header-fields", "")
            mpv.setPropertyString("referrer", "")
            return
        }
        headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.let { mpv.setPropertyString("user-agent", it.value) }
        // A source without a Referer clears the one the previous source set.
        mpv.setPropertyString("referrer", headers.entries.firstOrNull { it.key.equals("Referer", ignoreCase = true) }?.value ?: "")
        // Backslashes are escaped before commas because mpv splits this list on commas; "a,b"
        // becomes "a\,b", and the reverse order would double-escape the comma escapes.
        val rendered = headers
            .filterKeys { !it.equals("User-Agent", ignoreCase = true) && !it.equals("Referer", ignoreCase = true) }
            .map { (key, value) ->
                "$key: ${value.replace("\\", "\\\\").replace(",", "\\,")}"
            }
            .joinToString(",")
        mpv.setPropertyString("http-header-fields", rendered)
    }

    /**
     * index counts every entry of the type, including ones dropped for lacking an id; the label
     * falls back through title, external file name, codec and then "Track n".
     */
    private fun tracksOfType(type: String): List<MpvTrack> {
        val trackListNode = mpv.getPropertyNode("track-list")
        val nodes = trackListNode?.asArray()?.toList().orEmpty()
        return nodes
            .filter { it.nodeString("type") == type }
            .mapIndexedNotNull { index, node ->
                val id = node.nodeInt("id") ?: return@mapIndexedNotNull null
                val label = node.nodeString("title") ?: node.nodeString("external-filename")?.substringAfterLast('/') ?: node.nodeString("codec") ?: "Track ${index + 1}"
                // A missing lang is derived from the label by normalizeLanguage.
                val lang = node.nodeString("lang") ?: normalizeLanguage(label)
                MpvTrack(id, label, lang)
            }
    }

    private companion object {
        // libmpv property formats
        const val MPV_FORMAT_FLAG = 3
        const val MPV_FORMAT_INT64 = 4
        const val MPV_FORMAT_DOUBLE = 5
    }
}
