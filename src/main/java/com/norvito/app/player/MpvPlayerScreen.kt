/*
 * Plays a stream full screen through an mpv-backed view inside Compose, with touch gestures, an
 * overlay of controls and pickers, and handoff to an external player. Streams reach the view model
 * through setStream from several places: the entry stream, the session, quality and source picks,
 * and error fallback. Each new stream is loaded into the view with a resume position. A
 * half-second loop copies mpv's snapshot back into the view model and into local state, and the
 * overlay is drawn from that state. Progress goes to ContinueWatchingStore on a timer, on pause,
 * before an episode switch and on disposal, but only while the loaded episode still matches
 * PlayerManager's. The view is remembered once, and every effect checks isReady before touching
 * mpv.
 */
package com.norvito.app.player

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.model.publicProviderLabel
import com.norvito.app.repository.SourceRepository
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import `is`.xyz.mpv.MPV
import `is`.xyz.mpv.MPVNode
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The equalizer button steps through this list in order and wraps from the last entry back to the
 * first; the first entry is the starting preset, and each name is passed unchanged to
 * setEqualizer.
 */
private val equalizerPresets = listOf("Default", "Bass Boost", "Voice", "Night")

/**
 * Full-screen mpv player. The starting stream is read once from PlayerManager.currentStream, later
 * ones come from the player session. mpv's state is polled twice a second into PlayerViewModel,
 * progress is saved every 5 s and on leaving, and window flags and brightness are restored when the
 * screen leaves composition.
 */
@Composable
fun PlayerScreen(model: PlayerViewModel = viewModel()) {
    // Its stream flow carries streams picked after entry, and its playSource and switchToEpisode
    // calls start them.
    val sessionVm: PlayerSessionViewModel = viewModel()
    val context = LocalContext.current
    // The cast requires the screen to be hosted directly by an Activity, whose window is changed
    // for immersive mode, brightness and keep-screen-on.
    val activity = context as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null when no dispatcher owner is provided, and then the back button does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val scope = rememberCoroutineScope()
    val repository = remember { SourceRepository(context.applicationContext) }
    // These preferences are read once per composition, so a change made elsewhere while this
    // screen is shown has no effect here.
    val gestureControls = remember { PlaybackPreferencesStore.gestureControls(context) }
    val autoResume = remember { PlaybackPreferencesStore.autoResume(context) }
    // Held as state because the settings toggle changes it and the load effect applies it again
    // after every loadSource.
    var decoderMode by remember { mutableStateOf(PlaybackPreferencesStore.decoderMode(context)) }
    var equalizerPreset by remember { mutableStateOf(equalizerPresets.first()) }
    var audioDelay by remember { mutableDoubleStateOf(0.0) }

    // The stored defaults are applied once on entry, as in ExoPlayerScreen.
    LaunchedEffect(Unit) {
        model.setPlaybackSpeed(PlaybackPreferencesStore.defaultSpeed(context))
        // An unknown stored name makes valueOf throw; the throw is caught and FIT is used instead.
        model.setAspectMode(
            runCatching { AspectMode.valueOf(PlaybackPreferencesStore.defaultAspect(context)) }
                .getOrDefault(AspectMode.FIT)
        )
        model.loadLogo()
    }

    // Read only on the first composition, so later writes to PlayerManager.currentStream, such as
    // the one in the load effect, don't re-run the effect below.
    val stream = remember { PlayerManager.currentStream }
    LaunchedEffect(stream) {
        if (stream != null) model.setStream(stream)
    }
    // Null until the session picks a stream; each new value replaces the stream in the view model.
    val sessionStream = sessionVm.stream.collectAsState().value
    LaunchedEffect(sessionStream) {
        sessionStream?.let { model.setStream(it) }
    }

    val currentStream by model.stream.collectAsState()
    val isLoading by model.loading.collectAsState()
    val isBuffering by model.buffering.collectAsState()
    val aspectMode by model.aspectMode.collectAsState()
    val speed by model.playbackSpeed.collectAsState()
    val error by model.error.collectAsState()
    val audioTracks by model.audioTracks.collectAsState()
    val selectedAudio by model.audioTrack.collectAsState()
    val subtitleTracks by model.subtitleTracks.collectAsState()
    val selectedSubtitle by model.subtitleTrack.collectAsState()

    var showControls by remember { mutableStateOf(true) }
    // The open picker: "settings", "speed", "quality", "audio", "subtitles", "episodes" or "sources".
    var dialog by remember { mutableStateOf("") }
    // Written only by the polling loop and read by the bottom controls.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var playing by remember { mutableStateOf(false) }
    // Kept as MutableState objects instead of delegates, because flash keys its pending hide jobs
    // by the state object itself.
    val showSeek = remember { mutableStateOf(false) }
    val showBrightness = remember { mutableStateOf(false) }
    val showVolume = remember { mutableStateOf(false) }
    val showAspect = remember { mutableStateOf(false) }
    var seekSide by remember { mutableStateOf(SeekSide.RIGHT) }
    var seekSeconds by remember { mutableIntStateOf(0) }
    // Sums horizontal drag amounts until the drag finishes, then resets.
    var seekDrag by remember { mutableFloatStateOf(0f) }
    var brightnessLevel by remember { mutableIntStateOf(50) }
    var volumePercent by remember { mutableIntStateOf(0) }
    // Carries the fractional part of a volume step from one drag event to the next.
    var volumeAccumulator by remember { mutableFloatStateOf(0f) }
    var aspectTitle by remember { mutableStateOf("Fit") }
    val hideJobs = remember { HashMap<MutableState<Boolean>, Job>() }

    // Shows an indicator and hides it through its hide function; a newer flash cancels the pending
    // hide.
    fun flash(indicator: MutableState<Boolean>, hide: suspend (MutableState<Boolean>) -> Unit) {
        indicator.value = true
        // Cancelling first stops an older hide job from clearing an indicator that a newer flash
        // has just shown.
        hideJobs[indicator]?.cancel()
        hideJobs[indicator] = scope.launch { hide(indicator) }
    }

    // Keyed on loading and buffering too, so every change of either restarts the 3 s countdown;
    // once the controls are hidden, the effect ends at once.
    LaunchedEffect(showControls, isLoading, isBuffering) {
        if (!showControls) return@LaunchedEffect
        delay(3_000)
        showControls = false
    }

    DisposableEffect(Unit) {
        // Captured before any change so RestoreWindowOnDispose can put them back; a negative
        // screenBrightness means the system default.
        val originalUiVisibility = activity.window.decorView.systemUiVisibility
        val originalBrightness = activity.window.attributes.screenBrightness
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        RestoreWindowOnDispose(activity, originalUiVisibility, originalBrightness)
    }

    // Until a stream exists, only a spinner is composed; the early return also defers creating the
    // mpv view and every effect below.
    if (currentStream == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // The check above has ruled out null, but a delegated property can't be smart-cast.
    val current = currentStream!!

    // An mpv that fails to initialize leaves the view not ready, which every use below checks.
    val mpvView = remember { DebflixMpvView(context).also { view -> runCatching { view.initializeSafely(context) } } }

    // The episode whose source mpv was given; progress is saved under it alone, so while an episode
    // switch waits for its sources nothing is filed under the next episode.
    var loadedEpisode by remember { mutableStateOf(PlayerManager.season to PlayerManager.episode) }

    // Skips saving when the snapshot's duration is zero, as it is before mpv knows the length.
    fun saveProgress() {
        if (!mpvView.isReady() || loadedEpisode != PlayerManager.season to PlayerManager.episode) return
        val snapshot = mpvView.snapshot()
        if (snapshot.durationMs > 0L) ContinueWatchingStore.save(context, snapshot.positionMs, snapshot.durationMs)
    }

    // Fallback order as in ExoPlayerScreen: the first later source with a different, non-blank URL,
    // but only when automatic fallback is on. Otherwise the error is shown.
    fun onPlaybackError() {
        val failed = model.stream.value
        val candidates = PlayerManager.sources
        // Sources match by id or by URL; when none matches, the index is -1 and drop(0) searches
        // from the first source. With sources A, B, C and B failing, only C is tried, if its URL
        // is non-blank and differs from B's.
        val activeIndex = candidates.indexOfFirst { it.id == failed?.id || it.streamUrl == failed?.streamUrl }
        val next = candidates.drop(activeIndex + 1)
            .firstOrNull { it.streamUrl.isNotBlank() && it.streamUrl != failed?.streamUrl }
            ?.takeIf { PlayerManager.autoFallbackEnabled }
        // A new stream changes current, which re-runs the load effect below.
        if (next != null) model.setStream(next) else model.setError("This source could not be played")
    }

    // Saved on the saved-position key of the PlayerManager title fields, as in ExoPlayerScreen.
    LaunchedEffect(current) {
        // Keeps PlayerManager naming the stream actually loaded, including fallbacks and session
        // picks.
        PlayerManager.currentStream = current
        if (!mpvView.isReady()) {
            model.setError("The player could not start")
            return@LaunchedEffect
        }
        // The resume position is looked up by PlayerManager's title, season and episode; it is
        // zero when autoResume is off.
        val resumeMs = if (autoResume) {
            ContinueWatchingStore.getPosition(context, PlayerManager.mediaType, PlayerManager.tmdbId, PlayerManager.season, PlayerManager.episode)
        } else {
            0L
        }
        // Set just before loading, so saving resumes only once the new episode's source is in mpv.
        loadedEpisode = PlayerManager.season to PlayerManager.episode
        mpvView.loadSource(current, resumeMs, PlayerManager.sourceClickAtNanos)
        // loadSource resets hwdec to auto, so the chosen decoder is applied after it.
        mpvView.setDecoderMode(decoderMode)
    }
    // These re-run whenever the view model's value changes, which is also how the defaults set on
    // entry reach mpv.
    LaunchedEffect(speed) { if (mpvView.isReady()) mpvView.setSpeed(speed) }
    LaunchedEffect(aspectMode) { if (mpvView.isReady()) mpvView.applyAspectMode(aspectMode) }

    LaunchedEffect(mpvView) {
        // Runs once per view and ends for good once the view stops reporting ready; the track
        // lists are refreshed on every tick.
        while (mpvView.isReady()) {
            val snapshot = mpvView.snapshot()
            model.setLoading(snapshot.isLoading)
            model.setBuffering(snapshot.isBuffering)
            position = snapshot.positionMs
            duration = snapshot.durationMs
            playing = snapshot.isPlaying
            model.setAudioTracks(mpvView.audioTracks())
            model.setSubtitleTracks(mpvView.subtitleTracks())
            delay(500)
        }
    }
    // Keyed on current, so each new stream restarts the 5 s timer.
    LaunchedEffect(current) {
        while (true) {
            delay(5_000)
            saveProgress()
        }
    }

    DisposableEffect(mpvView) {
        // When mpv isn't ready, nothing is registered and there is nothing to undo.
        if (!mpvView.isReady()) return@DisposableEffect EmptyDisposableEffectResult
        val observer = object : MPV.EventObserver {
            // Property callbacks are ignored; only the event callback below is used.
            override fun eventProperty(property: String) = Unit
            override fun eventProperty(property: String, value: Long) = Unit
            override fun eventProperty(property: String, value: Boolean) = Unit
            override fun eventProperty(property: String, value: String) = Unit
            override fun eventProperty(property: String, value: Double) = Unit
            override fun eventProperty(property: String, value: MPVNode) = Unit

            // 7 is end-file; mpv sends it from its own thread.
            override fun event(eventId: Int, data: MPVNode) {
                // post moves the fallback onto the UI thread, where view model and PlayerManager
                // state is read and set; any end-file reason other than error is ignored.
                if (eventId == 7 && data.nodeString("reason") == "error") mpvView.post { onPlaybackError() }
            }
        }
        mpvView.mpv.addObserver(observer)
        onDispose { mpvView.mpv.removeObserver(observer) }
    }

    DisposableEffect(lifecycleOwner, mpvView) {
        if (!mpvView.isReady()) return@DisposableEffect EmptyDisposableEffectResult
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && mpvView.isReady()) {
                saveProgress()
                mpvView.setPaused(true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Progress is saved before mpv is torn down and the player state released.
    DisposableEffect(mpvView) {
        // Created up front but disposed last, after mpv is destroyed.
        val release = ReleasePlayerStateDisposable(model)
        onDispose {
            // Saving needs a live mpv for its snapshot, so it must come before destroySafely.
            saveProgress()
            mpvView.destroySafely()
            release.dispose()
        }
    }

    // Counts the variants for this episode, where variants without an episode count for every
    // episode. Variants for episodes 1, 1, 2 and null give 3 on episode 1. With none, the count
    // falls back to the sources sharing this stream's public provider label, with duplicate URLs
    // removed.
    val qualityCount = current.qualityVariants
        .count { it.episode == null || it.episode == PlayerManager.episode }
        .takeIf { it > 0 }
        ?: PlayerManager.sources
            .filter { it.publicProviderLabel() == current.publicProviderLabel() }
            .distinctBy { it.streamUrl }
            .size

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = {
                mpvView.apply {
                    // The factory only sizes the remembered view, so its mpv instance survives
                    // recomposition.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Going by what each lambda does, they handle in order: a tap, a 10 s jump back, a 10 s
        // jump forward, a horizontal seek drag, a brightness drag and a volume drag.
        GestureLayer(
            gestureControls,
            {
                // The first tap only reveals the controls; later taps toggle play and pause.
                if (!showControls) showControls = true else if (mpvView.isReady()) mpvView.togglePlayPause()
            },
            {
                mpvView.seekBy(-10_000)
                seekSide = SeekSide.LEFT
                seekSeconds = 10
                flash(showSeek, ::hideSeekIndicator)
            },
            {
                mpvView.seekBy(10_000)
                seekSide = SeekSide.RIGHT
                seekSeconds = 10
                flash(showSeek, ::hideSeekIndicator)
            },
            { dragAmount, finished ->
                // 50 ms per drag unit, applied when the drag finishes, as in ExoPlayerScreen.
                seekDrag += dragAmount
                // A drag totalling -130 gives -6500 ms, shown as 6 s to the left. On finish the
                // seek target is clamped to 0 and the duration, and has no upper bound while the
                // duration is unknown.
                val seekMs = (seekDrag * 50).toLong()
                seekSeconds = abs((seekMs / 1000).toInt())
                seekSide = if (seekMs >= 0) SeekSide.RIGHT else SeekSide.LEFT
                showSeek.value = true
                if (finished) {
                    val snapshot = mpvView.snapshot()
                    val end = if (snapshot.durationMs > 0) snapshot.durationMs else Long.MAX_VALUE
                    mpvView.seekTo((snapshot.positionMs + seekMs).coerceIn(0L, end))
                    seekDrag = 0f
                    flash(showSeek, ::hideSeekIndicator)
                }
            },
            { drag ->
                // Same scale as ExoPlayerScreen: up brightens, 520 px span the range, floor 0.05.
                val layout = activity.window.attributes
                // The system default is treated as 0.5. Starting there, a drag of -52 (upward)
                // gives 0.6 and a level of 60.
                val start = if (layout.screenBrightness < 0f) 0.5f else layout.screenBrightness
                layout.screenBrightness = (start + (-drag / 520f)).coerceIn(0.05f, 1f)
                activity.window.attributes = layout
                brightnessLevel = (layout.screenBrightness * 100).toInt()
                flash(showBrightness, ::hideBrightnessIndicator)
            },
            { drag ->
                // Same scale as ExoPlayerScreen: 18 px per volume step of the music stream.
                val audioManager = context.getSystemService(AudioManager::class.java)!!
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                volumeAccumulator += (-drag / 18f)
                // A drag of -40 adds 2.22, so 2 steps are applied and 0.22 is carried to the next
                // event; a target of 7 out of 15 shows as 46 percent.
                val step = volumeAccumulator.toInt()
                if (step != 0) {
                    volumeAccumulator -= step
                    val target = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step).coerceIn(0, max)
                    // Flags of 0 keep the system volume panel hidden.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                    volumePercent = (target * 100) / max
                    flash(showVolume, ::hideVolumeIndicator)
                }
            },
        )

        PlayerOverlay(
            visible = showControls,
            isLoading = isLoading,
            isBuffering = isBuffering,
            title = PlayerManager.title.ifBlank { current.title },
            mediaType = PlayerManager.mediaType,
            season = PlayerManager.season,
            episode = PlayerManager.episode,
            source = current.source ?: "Premium Sources",
            quality = current.quality.orEmpty(),
            codec = current.codec.orEmpty(),
            audio = current.audio.orEmpty(),
            controls = {
                BottomPlayerControls(
                    playing,
                    position.toFloat(),
                    duration.toFloat(),
                    formatTime(position),
                    formatTime(duration),
                    { mpvView.seekTo(it.toLong()) },
                    { mpvView.togglePlayPause() },
                    { mpvView.seekBy(-10_000) },
                    { mpvView.seekBy(10_000) },
                    { dialog = "settings" },
                    { dialog = "audio" },
                    { dialog = "subtitles" },
                    {
                        // Changing the view model's aspect mode re-runs the applyAspectMode
                        // effect; the returned title is shown in the indicator.
                        aspectTitle = model.nextAspectMode().title
                        flash(showAspect, ::hideAspectIndicator)
                    },
                    { dialog = "episodes" },
                    { dialog = "sources" },
                )
            },
            settings = {
                PlayerSettings(
                    dialog == "settings",
                    aspectMode,
                    speed,
                    current.quality?.takeIf { it.isNotBlank() } ?: "Auto",
                    qualityCount,
                    decoderMode,
                    equalizerPreset,
                    audioDelay,
                    {
                        // Kept here so the settings sheet shows the value last sent to mpv.
                        audioDelay = it
                        mpvView.setAudioDelay(it)
                    },
                    { dialog = "" },
                    { dialog = "speed" },
                    { dialog = "quality" },
                    {
                        // Any value other than "HW", including one read from preferences, switches
                        // to "HW".
                        decoderMode = if (decoderMode == "HW") "SW" else "HW"
                        mpvView.setDecoderMode(decoderMode)
                    },
                    {
                        // Steps to the next preset and wraps, so Night goes back to Default.
                        equalizerPreset = equalizerPresets[(equalizerPresets.indexOf(equalizerPreset) + 1) % equalizerPresets.size]
                        mpvView.setEqualizer(equalizerPreset)
                    },
                )
                SpeedSelector(dialog == "speed", speed, { dialog = "" }) {
                    // The new speed reaches mpv through the setSpeed effect.
                    model.setPlaybackSpeed(it)
                    dialog = ""
                }
                QualitySourceSelector(dialog == "quality", current, PlayerManager.sources, { dialog = "" }) { source, variant ->
                    dialog = ""
                    // A null variant means a whole source was picked and the session plays it; a
                    // variant is resolved on this composition's scope, with loading shown first.
                    if (variant == null) {
                        sessionVm.playSource(source)
                    } else {
                        model.setLoading(true)
                        scope.launch { resolveAndPlayQualityVariant(repository, source, variant, sessionVm, model) }
                    }
                }
                AudioSelector(dialog == "audio", audioTracks, selectedAudio, { dialog = "" }) { track ->
                    model.selectAudioTrack(track)
                    // Both sides are updated: the view model for the picker's selection and mpv
                    // for playback.
                    mpvView.selectAudioTrack(track)
                    dialog = ""
                }
                SubtitleSelector(
                    dialog == "subtitles",
                    subtitleTracks,
                    selectedSubtitle,
                    { dialog = "" },
                    {
                        // Turns subtitles off in mpv and clears the selection in the view model.
                        mpvView.disableSubtitle()
                        model.selectSubtitleTrack(null)
                        dialog = ""
                    },
                ) { track ->
                    model.selectSubtitleTrack(track)
                    mpvView.selectSubtitleTrack(track)
                    dialog = ""
                }
                EpisodeSelectorDialog(dialog == "episodes", PlayerManager.episodes, PlayerManager.episode, { dialog = "" }) { episode ->
                    // As in ExoPlayerScreen: progress is saved and playback stops, then the session
                    // switches episodes.
                    dialog = ""
                    // Saving here files progress under the episode being left, while loadedEpisode
                    // still matches PlayerManager; the next load moves loadedEpisode on.
                    saveProgress()
                    mpvView.setPaused(true)
                    sessionVm.switchToEpisode(model, episode)
                }
                SeekIndicator(showSeek.value, seekSide, seekSeconds)
                VolumeIndicator(showVolume.value, volumePercent)
                BrightnessIndicator(showBrightness.value, brightnessLevel)
                AspectIndicator(showAspect.value, aspectTitle)
                error?.let { message ->
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)), contentAlignment = Alignment.Center) {
                        // Drawn last in the settings slot, so the message covers the pickers and
                        // indicators.
                        Text(text = message, color = Color.White)
                    }
                }
            },
        )

        if (showControls) {
            Row(Modifier.padding(12.dp)) {
                IconButton(onClick = { backDispatcher?.onBackPressed() }, content = MpvPlayerScreenSingletons.backIcon)
                IconButton(
                    onClick = {
                        // Hands the stream to an external player and pauses here when one opens.
                        runCatching {
                            // runCatching absorbs the throw raised when no app handles the intent,
                            // so the pause happens only when an app actually opens.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.parse(current.streamUrl), "video/*")
                                    .putExtra("title", current.filename.ifBlank { current.title })
                            )
                        }.onSuccess { if (mpvView.isReady()) mpvView.setPaused(true) }
                    },
                    content = MpvPlayerScreenSingletons.castIcon,
                )
            }
        }
    }

    // Composed outside the player Box rather than inside the overlay's settings slot.
    if (dialog == "sources") {
        PlayerSourceSheet(
            PlayerManager.tmdbId,
            PlayerManager.mediaType,
            PlayerManager.season,
            PlayerManager.episode,
            onDismiss = { dialog = "" },
        )
    }
}
