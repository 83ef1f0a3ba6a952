/*
 * Shows a full-screen player for one stream at a time, either through an ExoPlayer or, for embed
 * pages, through a WebView. The stream reaches PlayerViewModel from a one-shot PlayerManager
 * handoff or from the session view model, and everything else reads it back from the model's
 * flows. A change of stream id or URL builds a new player. A change of stream stops the player,
 * loads the new media and resumes at the stored position. The player's listener feeds loading,
 * buffering and track lists back into the model, and on an error it moves on to the next usable
 * entry in PlayerManager.sources. Polling loops mirror position into UI state and save progress
 * every five seconds; gesture and overlay callbacks drive the player, window brightness and system
 * volume, and each indicator hides itself after one second.
 */
package com.norvito.app.player

import android.app.Activity
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.model.StreamSource
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import com.norvito.app.viewmodel.SourceViewModel
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Needs to run inside an Activity, because the context is cast to one for window flags, brightness
 * and system UI.
 */
@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerScreen(model: PlayerViewModel = viewModel()) {
    val sourceViewModel: SourceViewModel = viewModel()
    val sessionVm: PlayerSessionViewModel = viewModel()
    val context = LocalContext.current
    // The cast throws if the composition is hosted by a context that is not an Activity.
    val activity = context as Activity
    // Read once for the life of this composition, so a preference changed while the screen is open
    // takes effect only on the next visit.
    val gestureControls = remember { PlaybackPreferencesStore.gestureControls(context) }

    // Runs once on entry. The stored aspect name must match an AspectMode constant exactly,
    // because valueOf is case-sensitive: "FILL" maps to FILL, while "fill" or an unknown name
    // throws, is caught by runCatching and falls back to FIT.
    LaunchedEffect(Unit) {
        model.setPlaybackSpeed(PlaybackPreferencesStore.defaultSpeed(context))
        model.setAspectMode(
            runCatching { AspectMode.valueOf(PlaybackPreferencesStore.defaultAspect(context)) }
                .getOrDefault(AspectMode.FIT)
        )
    }

    // Captures the handoff stream once, before the effect below clears the global.
    val stream = remember { PlayerManager.currentStream }

    // Forwards the handoff to the model and then always clears the global, even when it was null,
    // so a later visit does not replay a stale stream.
    LaunchedEffect(stream) {
        if (stream != null) {
            model.setStream(stream)
        }
        PlayerManager.currentStream = null
    }

    // Apply streams published by the player session.
    val sessionStream = sessionVm.stream.collectAsState().value
    // Re-runs whenever the session publishes a different stream; passing it to the model changes
    // currentStream, which starts the reload effect further down.
    LaunchedEffect(sessionStream) {
        sessionVm.stream.value?.let { model.setStream(it) }
    }

    val currentStream by model.stream.collectAsState()
    val isLoading by model.loading.collectAsState()
    val isBuffering by model.buffering.collectAsState()
    val aspectMode by model.aspectMode.collectAsState()
    val currentPlaybackSpeed by model.playbackSpeed.collectAsState()
    val error by model.error.collectAsState()

    var showSettings by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(true) }
    var showSubtitles by remember { mutableStateOf(false) }
    var showSources by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(true) }

    // Hide the controls after a short idle period
    LaunchedEffect(showControls, isLoading, isBuffering) {
        // The keys include isLoading and isBuffering, so a change in either cancels the pending
        // delay and restarts the three-second countdown while the controls are shown.
        if (!showControls) return@LaunchedEffect
        delay(3_000)
        showControls = false
    }

    var showSpeed by remember { mutableStateOf(false) }
    var showAudio by remember { mutableStateOf(false) }
    var showEpisodes by remember { mutableStateOf(false) }
    // Position and duration are in milliseconds, stored as floats for the controls and refreshed
    // by the 500 ms polling loop.
    var position by remember { mutableFloatStateOf(0f) }
    // Starts at 1, not 0, and the polling loop writes 1 again whenever the player reports no
    // positive length.
    var duration by remember { mutableFloatStateOf(1f) }
    // Sums horizontal drag deltas over one seek gesture and is reset to zero when the gesture
    // finishes.
    var seekAccumulated by remember { mutableFloatStateOf(0f) }
    var showSeekIndicator by remember { mutableStateOf(false) }
    var seekSide by remember { mutableStateOf(SeekSide.RIGHT) }
    var seekSeconds by remember { mutableIntStateOf(0) }
    // These job handles let a new gesture cancel the previous hide timer, so an indicator stays up
    // for a full second after the last change.
    var seekJob by remember { mutableStateOf<Job?>(null) }
    var waitingForSeekFinish by remember { mutableStateOf(false) }
    var showVolumeIndicator by remember { mutableStateOf(false) }
    var volumePercent by remember { mutableIntStateOf(0) }
    var volumeJob by remember { mutableStateOf<Job?>(null) }
    // Holds the fractional part of a volume drag between events, so slow drags still add up to
    // whole volume steps.
    var volumeAccumulator by remember { mutableFloatStateOf(0f) }
    var showBrightnessIndicator by remember { mutableStateOf(false) }
    var brightnessLevel by remember { mutableIntStateOf(50) }
    var brightnessJob by remember { mutableStateOf<Job?>(null) }
    var showAspectIndicator by remember { mutableStateOf(false) }
    var aspectTitle by remember { mutableStateOf("Fit") }
    var aspectJob by remember { mutableStateOf<Job?>(null) }
    val audioTracks by model.audioTracks.collectAsState()
    val selectedAudio by model.audioTrack.collectAsState()
    val subtitleTracks by model.subtitleTracks.collectAsState()
    val selectedSubtitle by model.subtitleTrack.collectAsState()

    // The original UI flags and brightness are read before anything changes, so onDispose can
    // restore them, including brightness changed by the brightness gesture.
    DisposableEffect(Unit) {
        val originalUiVisibility = activity.window.decorView.systemUiVisibility
        val originalBrightness = activity.window.attributes.screenBrightness

        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )

        onDispose {
            activity.window.decorView.systemUiVisibility = originalUiVisibility
            activity.window.attributes = activity.window.attributes.apply {
                screenBrightness = originalBrightness
            }
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Until a stream exists, only a spinner is drawn and the rest of the function, including its
    // effects, is skipped; the code below can therefore treat currentStream as non-null.
    if (currentStream == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // Recomputed only when the stream changes; true for the "Embed" stream type, matched
    // case-insensitively, or for URLs containing one of two fixed substrings.
    val isWebSource = remember(currentStream) {
        val currentUrl = currentStream?.streamUrl.orEmpty()
        currentStream?.streamType.orEmpty().equals("Embed", ignoreCase = true) ||
            currentUrl.contains("peachify") ||
            currentUrl.contains("/embed/")
    }

    // Keyed on id and URL, so a new stream builds a new player, and the DisposableEffect keyed on
    // the player releases the old one.
    val exoPlayer = remember(currentStream?.id, currentStream?.streamUrl) {
        val streamUrl = currentStream?.streamUrl ?: ""
        // Drop hosting/proxy bookkeeping headers and any fixed byte range
        val streamHeaders = (currentStream?.proxyHeaders ?: emptyMap()).filterKeys { key ->
            !key.startsWith("x-vercel-", ignoreCase = true) &&
                !key.startsWith("x-invocation-", ignoreCase = true) &&
                !key.startsWith("x-matched-", ignoreCase = true) &&
                !key.equals("Range", ignoreCase = true)
        }.toMutableMap().apply {
            // For URLs matching these two substrings, put replaces any Origin, Referer or
            // User-Agent the source supplied with fixed values.
            if (streamUrl.contains("ironwallnet.net", ignoreCase = true) ||
                streamUrl.contains("moon.", ignoreCase = true)
            ) {
                put("Origin", "https://player.videasy.to")
                put("Referer", "https://player.videasy.to/")
                put(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
                )
            }
        }
        val defaultHeaders = mapOf(
            "User-Agent" to (streamHeaders["User-Agent"] ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"),
            "Accept" to "*/*",
            "Accept-Language" to "en-US,en;q=0.9",
        ) + streamHeaders
        // The same User-Agent is set both as the factory's agent and as a default request
        // property; cross-protocol redirects let a load follow http to https hops and back.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(defaultHeaders["User-Agent"])
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(defaultHeaders)
        // Playback starts after 0.7 s is buffered, or 1.2 s after a stall. The player keeps 2 to
        // 45 s ahead and retains 30 s behind, counted from a keyframe, for quick backward seeks.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 2000,
                /* maxBufferMs = */ 45_000,
                /* bufferForPlaybackMs = */ 700,
                /* bufferForPlaybackAfterRebufferMs = */ 1_200,
            )
            .setBackBuffer(/* backBufferDurationMs = */ 30_000, /* retainBackBufferFromKeyframe = */ true)
            .build()
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(httpFactory),
            )
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Non-null here because of the early return above. An embed page is left to the
                // WebView.
                if (!isWebSource) {
                    setMediaItem(mediaItemFor(currentStream!!))
                    prepare()
                }
                playWhenReady = true
                // Applies the speed the model holds at creation time; later speed changes are
                // pushed by a separate effect.
                playbackParameters = playbackParameters.withSpeed(currentPlaybackSpeed)
                addListener(
                    object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // BUFFERING sets loading and buffering, READY and ENDED clear both,
                            // and IDLE (stopped, empty or failed) shows loading without buffering
                            // and clears the seek-wait flag.
                            when (state) {
                                Player.STATE_BUFFERING -> { model.setLoading(true); model.setBuffering(true) }
                                Player.STATE_READY, Player.STATE_ENDED -> { model.setLoading(false); model.setBuffering(false) }
                                Player.STATE_IDLE -> {
                                    model.setLoading(true); model.setBuffering(false)
                                    if (waitingForSeekFinish) {
                                        waitingForSeekFinish = false
                                    }
                                }
                            }
                        }

                        // Rebuilds the whole audio list from every audio-type group on each
                        // change; an empty list is published when there are none.
                        override fun onTracksChanged(tracks: Tracks) {
                            Log.d("DEB_AUDIO", "Track Groups = ${tracks.groups.size}")
                            val audioList = mutableListOf<AudioTrack>()
                            Log.d("DEB_AUDIO", "Tracks changed")
                            tracks.groups.forEach { group ->
                                Log.d("DEB_AUDIO", "Group type=${group.type}")
                                if (group.type == C.TRACK_TYPE_AUDIO) {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        val language = format.language ?: "Unknown"
                                        // With no language, the language becomes "Unknown", and
                                        // with no label, the label is the uppercased language:
                                        // "en" gives "EN", and a missing language gives "UNKNOWN".
                                        val label = format.label ?: language.uppercase()
                                        Log.d("DEB_AUDIO", "Audio[$i] lang=$language label=$label")
                                        // groupIndex is the group's position in tracks.groups; the
                                        // selectors later look the group up again by this index in
                                        // currentTracks.
                                        audioList.add(
                                            AudioTrack(
                                                groupIndex = tracks.groups.indexOf(group),
                                                trackIndex = i,
                                                label = label,
                                                language = language,
                                            )
                                        )
                                    }
                                }
                            }
                            Log.d("DEB_AUDIO", "Found ${audioList.size} audio tracks")
                            model.setAudioTracks(audioList)
                            // Same rules as the audio list, applied to text groups.
                            val subtitleList = mutableListOf<SubtitleTrack>()
                            tracks.groups.forEach { group ->
                                if (group.type == C.TRACK_TYPE_TEXT) {
                                    for (i in 0 until group.length) {
                                        val format = group.getTrackFormat(i)
                                        val language = format.language ?: "Unknown"
                                        val label = format.label ?: language.uppercase()
                                        Log.d("DEB_SUBTITLE", "Subtitle[$i] lang=$language label=$label")
                                        subtitleList.add(SubtitleTrack(tracks.groups.indexOf(group), i, label, language))
                                    }
                                }
                            }
                            Log.d("DEB_SUBTITLE", "Found ${subtitleList.size} subtitle tracks")
                            model.setSubtitleTracks(subtitleList)
                        }

                        // The message is logged with the provider, type and URL of the stream that
                        // failed before any fallback is tried.
                        override fun onPlayerError(playbackError: PlaybackException) {
                            Log.e(
                                "DEB_PLAYER_ERROR",
                                "provider=${currentStream?.addon} type=${currentStream?.streamType} url=${currentStream?.streamUrl} message=${playbackError.message}",
                                playbackError,
                            )
                            // Fall back to the next playable source after the failing one
                            val candidates = PlayerManager.sources
                            val failed = currentStream
                            // Finds the failing stream in the candidate list by id or by URL, and
                            // gives -1 when neither matches.
                            val activeIndex = candidates.indexOfFirst {
                                it.id == failed?.id || it.streamUrl == failed?.streamUrl
                            }
                            // Searching starts just after the failing entry, or at the start when
                            // it was not found, and skips blank URLs and copies of the failing
                            // URL. For example, with [A, B (failed), C with a blank URL, D], D is
                            // chosen.
                            val next = candidates
                                .drop(if (activeIndex >= 0) activeIndex + 1 else 0)
                                .firstOrNull { it.streamUrl.isNotBlank() && it.streamUrl != failed?.streamUrl }
                            if (next != null) {
                                Log.w("DEB_PLAYER_ERROR", "Auto trying next source provider=${next.addon} url=${next.streamUrl}")
                                // Setting both the global and the model changes currentStream,
                                // which rebuilds the player for the new URL and reloads it.
                                PlayerManager.currentStream = next
                                model.setStream(next)
                                return
                            }
                            // Reached only when no later candidate qualifies; the message then
                            // appears in the dimmed error overlay.
                            model.setError(playbackError.message)
                        }
                    },
                )
            }
    }

    // Runs for each new stream. It republishes the stream to PlayerManager so fallback and other
    // readers see the active one.
    LaunchedEffect(currentStream) {
        val current = currentStream
        if (current != null) {
            PlayerManager.currentStream = current
            // The player is stopped and emptied first, so a web source leaves it with no media
            // while the WebView plays.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            // The WebView shows an embed page; the media player is left empty.
            if (isWebSource) return@LaunchedEffect
            exoPlayer.setMediaItem(mediaItemFor(current))
            exoPlayer.prepare()
            // The saved position is looked up by the media identity in PlayerManager rather than
            // by stream, so switching to another source of the same episode resumes at the same
            // point.
            val savedPosition = ContinueWatchingStore.getPosition(
                context,
                PlayerManager.mediaType,
                PlayerManager.tmdbId,
                PlayerManager.season,
                PlayerManager.episode,
            )
            // Resuming is skipped when nothing is saved (0) or when the URL is on one fixed
            // direct-download host, which mediaFor also treats as Matroska.
            val isDirectLink = current.streamUrl.contains("video-downloads.googleusercontent.com", ignoreCase = true)
            if (savedPosition > 0L && !isDirectLink) {
                exoPlayer.seekTo(savedPosition)
            }
            exoPlayer.playWhenReady = true
        }
    }

    // Saves progress every five seconds, and only when the duration is positive; an unknown
    // duration is reported as a negative constant and is skipped.
    LaunchedEffect(currentStream, exoPlayer) {
        if (currentStream == null) return@LaunchedEffect
        while (true) {
            delay(5_000)
            val pDuration = exoPlayer.duration
            if (pDuration > 0) {
                ContinueWatchingStore.save(
                    context,
                    exoPlayer.currentPosition,
                    pDuration,
                )
            }
            if (currentStream == null) break
        }
    }

    // A speed picked later applies to the running player too.
    LaunchedEffect(exoPlayer, currentPlaybackSpeed) { exoPlayer.setPlaybackSpeed(currentPlaybackSpeed) }

    // Mirrors player state into UI state every 500 ms; the loop is cancelled and restarted when a
    // new player instance replaces the key.
    LaunchedEffect(exoPlayer) {
        while (true) {
            position = exoPlayer.currentPosition.toFloat()
            val pDuration = exoPlayer.duration
            // A zero or negative (unknown) duration becomes 1, so the stored length stays
            // positive.
            duration = if (pDuration <= 0) 1f else pDuration.toFloat()
            playing = exoPlayer.isPlaying
            delay(500)
        }
    }

    // Runs on leaving the screen or when the player is replaced; progress is saved first, because
    // position and duration must be read before release.
    DisposableEffect(exoPlayer) {
        onDispose {
            ContinueWatchingStore.save(context, exoPlayer.currentPosition, exoPlayer.duration)
            exoPlayer.release()
        }
    }

    // An embed page manages its own loading, so the spinner is cleared at once; onPageFinished
    // clears it again after each page load.
    LaunchedEffect(isWebSource) {
        if (isWebSource) {
            model.setLoading(false)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (isWebSource && currentStream?.streamUrl != null) {
            AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // JavaScript and DOM storage are turned on for the embed page, and media
                        // on the page may start without a user tap.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                        webChromeClient = WebChromeClient()
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                model.setLoading(false)
                            }
                        }
                        // The enclosing condition guarantees a URL here.
                        loadUrl(currentStream!!.streamUrl)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    currentStream?.streamUrl?.let { url ->
                        if (view.url != url) {
                            // Loads again only when the URL differs from the one shown, so
                            // ordinary recompositions do not restart the page.
                            view.loadUrl(url)
                        }
                    }
                },
            )
        } else {
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // The built-in controller is turned off because PlayerOverlay draws the
                        // controls.
                        useController = false
                        this.player = exoPlayer
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.resizeMode =
                        when (aspectMode) {
                            // STRETCH shares FILL and CROP shares ZOOM, so those pairs render
                            // identically.
                            AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                            // 16:9 and 16:10 do not force those ratios: they keep the video's own
                            // ratio, fixing the width or the height respectively.
                            AspectMode.RATIO_16_9 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                            AspectMode.RATIO_16_10 -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                            AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            AspectMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            AspectMode.CROP -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                },
            )
        }
    }

    // The lambdas are passed by position: tap, seek back 10 s, seek forward 10 s, horizontal seek
    // drag, brightness drag and volume drag.
    GestureLayer(
        gestureControls,
        {
            // A tap while the controls are hidden only reveals them; play and pause toggle only
            // while the controls are visible.
            if (!showControls) {
                showControls = true
            } else if (exoPlayer.isPlaying) {
                exoPlayer.pause()
            } else {
                exoPlayer.play()
            }
        },
        { exoPlayer.seekTo((exoPlayer.currentPosition - 10_000).coerceAtLeast(0L)) },
        { exoPlayer.seekTo((exoPlayer.currentPosition + 10_000).coerceAtMost(if (exoPlayer.duration > 0) exoPlayer.duration else exoPlayer.currentPosition + 10_000)) },
        { dragAmount, finished ->
            seekAccumulated += dragAmount
            // Each drag unit is 50 ms. For example, an accumulated 300 gives 15 000 ms, shown as
            // 15 s to the right, and -120 gives 6 s to the left. Whole seconds are shown,
            // truncated toward zero.
            val seekMs = (seekAccumulated * 50).toLong()
            // The target is recomputed from the live position on every event, but only the value
            // at the finished event is applied.
            val target = (exoPlayer.currentPosition + seekMs).coerceIn(0L, if (exoPlayer.duration > 0) exoPlayer.duration else Long.MAX_VALUE)
            seekSeconds = abs((seekMs / 1000).toInt())
            seekSide = if (seekMs >= 0) SeekSide.RIGHT else SeekSide.LEFT
            showSeekIndicator = true
            // A seek runs only when the gesture ends; the indicator stays for one more second.
            if (finished) {
                exoPlayer.seekTo(target)
                waitingForSeekFinish = true
                seekAccumulated = 0f
                seekJob?.cancel()
                seekJob = MainScope().launch {
                    delay(1_000)
                    showSeekIndicator = false
                }
            }
        },
        { drag ->
            val window = activity.window
            val layout = window.attributes
            // A negative screenBrightness means "use the system default" and is treated as 0.5.
            val startingBrightness = if (layout.screenBrightness < 0f) 0.5f else layout.screenBrightness
            // A drag of 520 units covers the full range, and negative drags brighten. For example,
            // 0.5 with a drag of -104 gives 0.7, shown as 70. The result is clamped to 0.05–1 so
            // the screen never goes fully dark.
            val nextBrightness = (startingBrightness + (-drag / 520f)).coerceIn(0.05f, 1f)
            layout.screenBrightness = nextBrightness
            // The attributes must be assigned back to the window for the change to apply.
            window.attributes = layout
            brightnessLevel = (nextBrightness * 100).toInt()
            showBrightnessIndicator = true
            brightnessJob?.cancel()
            brightnessJob = MainScope().launch {
                delay(1_000)
                showBrightnessIndicator = false
            }
        },
        { drag ->
            val audioManager = context.getSystemService(AudioManager::class.java)!!
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // 18 drag units make one volume step, and negative drags raise the volume. For
            // example, a drag of -40 adds 2.22, so 2 steps are applied and 0.22 carries over.
            // toInt truncates toward zero, so both directions behave the same.
            volumeAccumulator += (-drag / 18f)
            val step = volumeAccumulator.toInt()
            if (step != 0) {
                volumeAccumulator -= step
                // The volume is clamped to the stream's range and set without system UI (flags 0).
                val target = (current + step).coerceIn(0, max)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                // Integer division: a target of 7 on a maximum of 15 shows 46.
                volumePercent = (target * 100) / max
                showVolumeIndicator = true
                volumeJob?.cancel()
                volumeJob = MainScope().launch {
                    delay(1_000)
                    showVolumeIndicator = false
                }
            }
        },
    )

    // The title prefers the session title from PlayerManager and falls back to the stream's own
    // title when that is blank.
    PlayerOverlay(
        visible = showControls,
        isLoading = isLoading,
        isBuffering = isBuffering,
        title = if (PlayerManager.title.isNotBlank()) PlayerManager.title else currentStream!!.title,
        mediaType = PlayerManager.mediaType,
        season = PlayerManager.season,
        episode = PlayerManager.episode,
        source = currentStream!!.source ?: "Premium Sources",
        quality = when (currentStream!!.quality?.uppercase(Locale.ROOT)) {
            "720P" -> "720p"
            "1080P" -> "1080p"
            "1440P" -> "1440p"
            "2160P" -> "4K"
            else -> currentStream!!.quality ?: ""
        },
        codec = when (currentStream!!.codec?.uppercase(Locale.ROOT)) {
            "H264", "AVC", "X264" -> "H.264"
            "H265", "HEVC", "X265" -> "HEVC"
            "AV1" -> "AV1"
            else -> currentStream!!.codec ?: ""
        },
        audio = when (currentStream!!.audio?.uppercase(Locale.ROOT)) {
            "AAC" -> "AAC"
            "DTS" -> "DTS"
            "EAC3", "E-AC-3", "DD+" -> "Dolby Digital Plus"
            "AC3" -> "Dolby Digital"
            "TRUEHD" -> "TrueHD"
            "DTS-HD" -> "DTS-HD"
            else -> currentStream!!.audio ?: ""
        },
        controls = {
            BottomPlayerControls(
                playing,
                position,
                duration,
                formatTime(position.toLong()),
                formatTime(duration.toLong()),
                { exoPlayer.seekTo(it.toLong()) },
                {
                    // Unlike the tap gesture, this toggles play and pause directly. The adjacent
                    // seekBack and seekForward use the player's configured increments, not the 10
                    // s of the gestures.
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                    } else {
                        exoPlayer.play()
                    }
                },
                { exoPlayer.seekBack() },
                { exoPlayer.seekForward() },
                { showSettings = true },
                { showAudio = true },
                { showSubtitles = true },
                {
                    // nextAspectMode advances the model's mode and returns it; its title is shown
                    // for one second, and the new mode reaches PlayerView through the aspectMode
                    // flow.
                    aspectTitle = model.nextAspectMode().title
                    showAspectIndicator = true
                    aspectJob?.cancel()
                    aspectJob = MainScope().launch {
                        delay(1_000)
                        showAspectIndicator = false
                    }
                },
                { showEpisodes = true },
                { showSources = true },
            )
        },
        settings = {
            PlayerSettings(
                showSettings,
                aspectMode,
                currentPlaybackSpeed,
                currentStream?.quality?.takeIf { it.isNotBlank() } ?: "Auto",
                1,
                "HW",
                "Default",
                0.0,
                {},
                { showSettings = false },
                { showSettings = false; showSpeed = true },
                { showSettings = false },
                {},
                {},
            )
            SpeedSelector(
                show = showSpeed,
                selectedSpeed = currentPlaybackSpeed,
                onDismiss = { showSpeed = false },
                onSpeedSelected = { model.setPlaybackSpeed(it); showSpeed = false },
            )
            AudioSelector(
                showAudio,
                audioTracks,
                selectedAudio,
                { showAudio = false },
                { track ->
                    model.selectAudioTrack(track)
                    // The group is found again by its stored index; if the tracks have changed so
                    // the index is out of range, only the model's selection changes.
                    val group = exoPlayer.currentTracks.groups.getOrNull(track.groupIndex)
                    if (group != null) {
                        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(track.trackIndex))
                        // Clearing earlier audio overrides first means at most one audio override
                        // is active.
                        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .addOverride(override)
                            .build()
                    }
                    showAudio = false
                },
            )
            SubtitleSelector(
                showSubtitles,
                subtitleTracks,
                selectedSubtitle,
                { showSubtitles = false },
                {
                    // "Off" both clears text overrides and disables the text track type.
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                    model.selectSubtitleTrack(null)
                    showSubtitles = false
                },
                { track ->
                    model.selectSubtitleTrack(track)
                    val group = exoPlayer.currentTracks.groups.getOrNull(track.groupIndex)
                    if (group != null) {
                        val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(track.trackIndex))
                        // The text type is enabled again here because choosing "Off" disabled it.
                        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .addOverride(override)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .build()
                    }
                    showSubtitles = false
                },
            )
            EpisodeSelectorDialog(
                showEpisodes,
                PlayerManager.episodes,
                PlayerManager.episode,
                { showEpisodes = false },
                { episode ->
                    showEpisodes = false
                    // Progress is saved, and the current player stopped and emptied, before the
                    // session switches episodes, so no later save files it under the next episode.
                    ContinueWatchingStore.save(context, exoPlayer.currentPosition, exoPlayer.duration)
                    exoPlayer.stop()
                    exoPlayer.clearMediaItems()
                    sessionVm.switchToEpisode(model, episode)
                },
            )
            SeekIndicator(showSeekIndicator, seekSide, seekSeconds)
            VolumeIndicator(showVolumeIndicator, volumePercent)
            BrightnessIndicator(showBrightnessIndicator, brightnessLevel)
            AspectIndicator(showAspectIndicator, aspectTitle)
            error?.let { message ->
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Any error message covers the whole screen on a dimmed backdrop.
                    Text(text = message, color = Color.White)
                }
            }
        },
    )

    // The source sheet is keyed on the media identity held in PlayerManager, not on the current
    // stream.
    if (showSources) {
        PlayerSourceSheet(
            PlayerManager.tmdbId,
            PlayerManager.mediaType,
            PlayerManager.season,
            PlayerManager.episode,
            onDismiss = { showSources = false },
        )
    }
}

/**
 * Logs the source, with the URL cut to 240 characters, and then chooses a MIME type in order of
 * priority: HLS first, then MP4, then Matroska. HLS is picked from the stream type, a codec of
 * "HLS" or ".m3u8" in the URL.
 */
private fun mediaItemFor(source: StreamSource): MediaItem {
    Log.d(
        "DEB_PLAY_URL",
        "provider=${source.addon} type=${source.streamType} headers=${source.proxyHeaders.keys.joinToString()} url=${source.streamUrl.take(240)}",
    )
    val isHls =
        source.streamType.equals("M3U8", ignoreCase = true) ||
            source.codec.equals("HLS", ignoreCase = true) ||
            source.streamUrl.contains(".m3u8", ignoreCase = true)
    val isMp4 = source.streamUrl.substringBefore("?").endsWith(".mp4", ignoreCase = true)
    // A URL on the fixed direct-download host counts as Matroska even without an extension.
    val isMkv = source.streamUrl.contains(".mkv", ignoreCase = true) ||
        source.streamUrl.contains("video-downloads.googleusercontent.com", ignoreCase = true)
    return MediaItem.Builder()
        .setUri(source.streamUrl)
        .apply {
            // When none of the types matches, no MIME type is set and the player infers the format
            // itself.
            when {
                isHls -> setMimeType("application/x-mpegURL")
                isMp4 -> setMimeType("video/mp4")
                isMkv -> setMimeType("video/x-matroska")
            }
        }
        .build()
}
