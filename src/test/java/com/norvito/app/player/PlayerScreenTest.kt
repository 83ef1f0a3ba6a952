/*
 * Robolectric tests that show PlayerScreen or ExoPlayerScreen in a bare ComponentActivity. Each
 * test fetches real source lists from the stub server through SourceRepository and seeds
 * PlayerManager before composing. Time moves only when a test calls step, which advances the main
 * looper and the paused compose clock together. The mpv view is found by walking the window's view
 * tree and read through its property getters. The stub server's recorded requests show which media
 * was fetched and with which headers. reset runs before every test, so PlayerManager and the
 * request log start empty in each one.
 */
package com.norvito.app.player

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.model.Episode
import com.norvito.app.model.StreamSource
import com.norvito.app.repository.SourceRepository
import com.norvito.app.holdingAnswers
import com.norvito.app.resetAndroidViewModelFactory
import com.norvito.app.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    companion object {
        // Set once per class in BeforeClass, so every test shares the same server.
        private lateinit var origin: String

        @BeforeClass
        @JvmStatic
        fun startServer() {
            origin = StubServer.start()
        }
    }

    @Before
    fun reset() {
        PlayerManager.reset()
        StubServer.clearRequests()
        // With auto-advance off, Compose delays and animations move only when step is called.
        rule.mainClock.autoAdvance = false
    }

    /**
     * runBlocking waits for the suspend call, and getOrThrow fails the test if the stub answers
     * with an error. provider selects which stub provider's list comes back.
     */
    private fun sources(type: String, id: Int, season: Int = 0, episode: Int = 0, provider: String? = null) =
        runBlocking { SourceRepository().getSources(type, id, season, episode, provider = provider).getOrThrow() }

    /** Sets PlayerManager as the source list does for a picked source, then shows the screen. */
    private fun play(
        source: StreamSource,
        all: List<StreamSource> = listOf(source),
        type: String = "movie",
        id: Int = 9103,
        season: Int = 0,
        episode: Int = 0,
        screen: @Composable () -> Unit = { PlayerScreen() },
    ) {
        // The fields are set before setContent so they are already in place when the screen first
        // composes.
        PlayerManager.currentStream = source
        PlayerManager.sources = all
        PlayerManager.tmdbId = id
        PlayerManager.mediaType = type
        PlayerManager.season = season
        PlayerManager.episode = episode
        PlayerManager.title = if (type == "tv") "Tidewater" else "Monsoon Letters"
        rule.setContent(screen)
    }

    /** Advances Android's SystemClock (the stand-in's playback clock) and the compose clock. */
    private fun step(ms: Long = 100) {
        // idleFor moves SystemClock on and runs any looper tasks that fall due. Advancing the
        // compose clock by the same amount keeps the two in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
    }

    private fun await(condition: () -> Boolean) {
        // Each poll sleeps 20 ms of real time so background threads can make progress, then steps
        // 100 ms of virtual time. The wait gives up after 20 s of wall clock.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
            step()
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * mpv throws if the view is absent, while path returns null, so await can poll path before the
     * view exists.
     */
    private val mpv get() = find(rule.activity.window.decorView, DebflixMpvView::class.java)!!.mpv

    private val path get() = find(rule.activity.window.decorView, DebflixMpvView::class.java)?.mpv?.getPropertyString("path")

    private fun time() = mpv.getPropertyDouble("time-pos") ?: -1.0

    private fun loaded(media: String) {
        // Loading counts as done only once path points at the media file and a duration is known.
        await { path?.endsWith("/media/$media.mp4") == true && mpv.getPropertyDouble("duration") != null }
        // One poll brings the duration to the seek bar.
        step(600)
    }

    private fun tap(x: Float = 0.5f) {
        // x is a fraction of the root's width and the tap lands at half its height, so 0.5 is the
        // centre.
        rule.onRoot().performTouchInput { click(Offset(width * x, height / 2f)) }
        step(400)
    }

    private fun click(text: String) {
        // Text is looked up first; if no node has this text, the content description is used
        // instead.
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            // Bottom controls: the first tap only reveals them once they have hidden.
            if (rule.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isEmpty()) tap()
            rule.onNodeWithContentDescription(text).performClick()
        } else {
            rule.onNodeWithText(text).performClick()
        }
        step(400)
    }

    @Test
    fun pickedSourcePlaysWithItsHeadersAndShowsTitleAndEpisode() {
        play(sources("tv", 9201, 1, 2, provider = "3").first(), type = "tv", id = 9201, season = 1, episode = 2)
        loaded("premium3-1080")
        val request = StubServer.requests().last { it.path == "/media/premium3-1080.mp4" }
        // The premium source's request is sent with the server origin, including its trailing
        // slash, as referer.
        assertEquals("$origin/", request.headers["referer"])
        assertEquals("en-US,en;q=0.9", request.headers["accept-language"])
        assertEquals(90.0, mpv.getPropertyDouble("duration")!!, 0.001)
        rule.onNodeWithText("TIDEWATER").assertExists()
        rule.onNodeWithText("S01 • E02").assertExists()
    }

    @Test
    fun playPauseAndSeekingMoveTheClock() {
        play(sources("movie", 9103).first())
        loaded("mediafusion-1080")
        // Seeks to 30 000 ms. After 2 000 ms more of stepping, time-pos should be about 32 s,
        // within 0.2.
        rule.onNodeWithContentDescription("Seek bar").performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        step(2_000)
        assertEquals(32.0, time(), 0.2)
        step(3_000)
        // After the two centre taps the player is paused, and the 2 s step that follows checks
        // that the clock has stopped.
        tap()
        tap()
        assertEquals(true, mpv.getPropertyBoolean("pause"))
        val paused = time()
        step(2_000)
        assertEquals(paused, time(), 0.001)
        // A double tap at 80 % of the width is expected to jump exactly 10 s forward.
        rule.onRoot().performTouchInput { doubleClick(Offset(width * 0.8f, height / 2f)) }
        step(100)
        assertEquals(paused + 10, time(), 0.001)
    }

    @Test
    fun brightnessAndVolumeDragsChangeTheWindowAndTheMusicStream() {
        play(sources("movie", 9103).first())
        loaded("mediafusion-1080")
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        // Volume starts at 5, so a rise can be seen. An upward swipe on the left quarter changes
        // the window brightness, and the same swipe on the right quarter changes the music stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.25f, height * 0.7f), Offset(width * 0.25f, height * 0.4f), 100) }
        assertTrue(rule.activity.window.attributes.screenBrightness > 0.5f)
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.75f, height * 0.7f), Offset(width * 0.75f, height * 0.4f), 100) }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5)
    }

    @Test
    fun trackAndPlaybackSettingsReachTheView() {
        play(sources("movie", 9103, provider = "7").first())
        loaded("premium7-1080")
        // Two entries means the source's external audio file has been added next to the main
        // track.
        await { mpv.getPropertyNode("track-list")?.asArray()?.size == 2 }
        assertTrue(mpv.getPropertyNode("track-list")!!.asArray()!![1].nodeString("external-filename")!!.endsWith("/media/audio-english.mp4"))
        click("Aspect ratio")
        assertEquals(1.0, mpv.getPropertyDouble("panscan")!!, 0.0)
        click("Audio")
        click("🇬🇧 English")
        // Picking English selects track id "2", which is the external audio.
        assertEquals("2", mpv.getPropertyString("aid"))
        click("Subtitles")
        click("🚫 Off")
        assertEquals("no", mpv.getPropertyString("sid"))
        click("Settings")
        click("Playback Speed")
        click("0.5x")
        assertEquals(0.5, mpv.getPropertyDouble("speed")!!, 0.0)
        click("Settings")
        click("HW / SW Decoder")
        assertEquals("no", mpv.getPropertyString("hwdec"))
        click("Equalizer")
        // The equalizer adds an lavfi filter to mpv's audio filter chain.
        assertTrue(mpv.getPropertyString("af")!!.startsWith("lavfi=[equalizer=f=80"))
        click("+0.5s")
        assertEquals(0.5, mpv.getPropertyDouble("audio-delay")!!, 0.0)
    }

    @Test
    fun qualityChoiceResolvesAVariantAndSwitches() {
        // This source starts at its 2160 variant. Picking the 1080p row must trigger a generate
        // request to the provider and then load the 1080 file.
        play(sources("movie", 9103, provider = "11").first())
        loaded("premium11-2160")
        click("Settings")
        click("Preferred Quality")
        click("1080p • x264 • 3.8 GB")
        loaded("premium11-1080")
        assertTrue(StubServer.requests().any { it.path == "/api/providers/cinefreak/generate" })
    }

    @Test
    fun sourceSheetSwitchesSource() {
        play(sources("movie", 9103, provider = "3").first())
        loaded("premium3-1080")
        click("Sources / MPV options")
        await { rule.onAllNodesWithText("MediaFusion").fetchSemanticsNodes().isNotEmpty() }
        click("MediaFusion")
        loaded("mediafusion-1080")
        // The source picked from the sheet is requested without a referer, unlike the premium
        // source it replaced.
        assertEquals(null, StubServer.requests().last { it.path == "/media/mediafusion-1080.mp4" }.headers["referer"])
    }

    /** With a debrid key saved, the new episode's request carries it and its debrid source plays. */
    @Test
    fun episodeSelectorPlaysAnotherEpisode() {
        resetAndroidViewModelFactory()
        // commit writes the debrid key at once, before any view model reads the preferences.
        rule.activity.getSharedPreferences("norvito_debrid", Context.MODE_PRIVATE).edit()
            .putString("real_debrid", "rd-key").commit()
        PlayerManager.episodes = listOf(1, 2).map { Episode(it, it, 1, "Episode name $it", "", null, null, null, null) }
        play(sources("tv", 9201, 1, 1).first(), type = "tv", id = 9201, season = 1, episode = 1)
        loaded("mediafusion-1080")
        rule.onNodeWithContentDescription("Seek bar").performSemanticsAction(SemanticsActions.SetProgress) { it(20_000f) }
        step()
        // Episode 2's sources come late, long enough for a periodic progress save.
        holdingAnswers({ it.query["episode"] == "2" }) {
            click("Episodes")
            click("Episode 2")
            // Playback is treated as switched only once the current stream id ends with episode
            // 2's suffix and mpv is no longer paused.
            await { PlayerManager.currentStream?.id?.endsWith("9201-1-2") == true && mpv.getPropertyBoolean("pause") == false }
        }
        val request = StubServer.requests().single { it.path == "/api/streams" && it.query["episode"] == "2" }
        assertEquals("rd-key", request.headers["x-debrid-key"])
        loaded("torrentio-2160")
        // The new episode starts near zero rather than at episode 1's 20 s. Episode 1's position
        // was saved while episode 2's sources were held back.
        assertTrue(time() < 10.0)
        assertTrue(ContinueWatchingStore.getPosition(rule.activity, "tv", 9201, 1, 1) >= 20_000L)
    }

    /** Sources asked for an episode picked earlier arrive after the later pick's and are dropped. */
    @Test
    fun episodePickedLastIsTheOnePlayed() {
        resetAndroidViewModelFactory()
        PlayerManager.episodes = listOf(1, 2).map { Episode(it, it, 1, "Episode name $it", "", null, null, null, null) }
        play(sources("tv", 9201, 1, 1).first(), type = "tv", id = 9201, season = 1, episode = 1)
        loaded("mediafusion-1080")
        holdingAnswers({ it.query["episode"] == "2" }) {
            click("Episodes")
            click("Episode 2")
            click("Episodes")
            click("Episode 1")
            // Waits for the held episode-2 request, then sleeps 2 s of real time, which is longer
            // than the 1.5 s hold, so the late answer does arrive and must be ignored.
            await { StubServer.requests().any { it.path == "/api/streams" && it.query["episode"] == "2" } }
            Thread.sleep(2_000)
            step(600)
        }
        assertTrue(PlayerManager.currentStream!!.id.endsWith("9201-1-1"))
        assertEquals(1, PlayerManager.episode)
    }

    /**
     * ExoPlayerScreen names a track with no language "Unknown" (label "UNKNOWN"); "kn" is not Kannada
     * there. Three-letter codes name their own language: "ita" is not Tamil, nor "chi" Hindi.
     */
    @Test
    fun audioTrackWithNoLanguageShowsItsLabel() {
        // The three tracks cover the cases in the doc comment: one with no language, one with a
        // three-letter code that has a flag, and one whose label is shown as it stands.
        val tracks = listOf(AudioTrack(0, 1, "UNKNOWN", "Unknown"), AudioTrack(1, 1, "Track 2", "ita"), AudioTrack(2, 1, "Mandarin", "chi"))
        rule.setContent { AudioSelector(true, tracks, null, {}, {}) }
        rule.onNodeWithText("UNKNOWN").assertExists()
        rule.onNodeWithText("🇮🇹 Italian").assertExists()
        rule.onNodeWithText("Mandarin").assertExists()
    }

    @Test
    fun playbackErrorFallsBackToTheNextSource() {
        val good = sources("movie", 9103).first()
        // The copy keeps everything but its id and a URL the server does not have. With fallback
        // on, the list order makes the good source the next one tried.
        val bad = good.copy(id = "bad", streamUrl = "$origin/media/missing.mp4")
        PlayerManager.autoFallbackEnabled = true
        play(bad, listOf(bad, good))
        loaded("mediafusion-1080")
        assertTrue(StubServer.requests().any { it.path == "/media/missing.mp4" })
    }

    @Test
    fun progressSavedWhilePlayingResumesAfterRestore() {
        // shown lets the test remove PlayerScreen and compose it again within the same activity.
        var shown by mutableStateOf(true)
        play(sources("movie", 9103).first(), screen = { if (shown) PlayerScreen() })
        loaded("mediafusion-1080")
        rule.onNodeWithContentDescription("Seek bar").performSemanticsAction(SemanticsActions.SetProgress) { it(15_000f) }
        // Five seconds of stepping is enough for a periodic progress save.
        step(5_000)
        val item = ContinueWatchingStore.load(rule.activity).single()
        assertTrue(item.positionMs >= 15_000)
        val view = find(rule.activity.window.decorView, DebflixMpvView::class.java)!!
        shown = false
        step(500)
        // Torn down, the view no longer hears of surface changes.
        assertTrue(shadowOf(view).fakeSurfaceHolder.callbacks.isEmpty())
        // restorePlayer puts the saved entry back into PlayerManager, so the recomposed screen
        // resumes at 15 s or later.
        assertTrue(ContinueWatchingStore.restorePlayer(item))
        shown = true
        step(500)
        loaded("mediafusion-1080")
        assertTrue(time() >= 15.0)
    }

    @Test
    fun premiumSource1PlaysInExoPlayerWithItsHeadersAndFallsBack() {
        // The failed request still carries the origin as referer, and the next source's media is
        // fetched afterwards.
        val good = sources("movie", 9103, provider = "3").first().copy(addon = "Premium Source 1", source = "Premium Source 1")
        val bad = good.copy(id = "bad", streamUrl = "$origin/media/missing.mp4")
        play(bad, listOf(bad, good), screen = { ExoPlayerScreen() })
        await { StubServer.requests().any { it.path == "/media/premium3-1080.mp4" } }
        assertEquals("$origin/", StubServer.requests().first { it.path == "/media/missing.mp4" }.headers["referer"])
    }

    @Test
    fun exoPlayerAppliesAPickedSpeedAtOnce() {
        play(sources("movie", 9103, provider = "3").first().copy(addon = "Premium Source 1"), screen = { ExoPlayerScreen() })
        step(500)
        click("Settings")
        click("Playback Speed")
        click("0.5x")
        // Reads the speed straight from the PlayerView's player right after the pick, with no
        // extra step in between.
        assertEquals(0.5f, find(rule.activity.window.decorView, PlayerView::class.java)!!.player!!.playbackParameters.speed)
    }

    @Test
    fun embedStreamOpensInItsWebView() {
        val embed = sources("movie", 9103, provider = "3").first().copy(streamType = "Embed", streamUrl = "$origin/embed/premium14")
        play(embed, listOf(embed, sources("movie", 9103).first()), screen = { ExoPlayerScreen() })
        // Steps 50 ms at a time for 2 s of wall clock, which gives any load error time to appear.
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end) step(50)
        // The media player leaves the page alone, so no load error moves on to the next source.
        assertEquals(embed.streamUrl, shadowOf(find(rule.activity.window.decorView, WebView::class.java)).lastLoadedUrl)
        // Robolectric's WebView records the URL without fetching it. No request for any media file
        // shows that no fallback started.
        assertTrue(StubServer.requests().none { it.path == "/embed/premium14" || it.path.startsWith("/media/") })
    }
}
