/*
 * Robolectric UI tests that launch MainActivity against the stub server and drive it the way a
 * user would, through content descriptions and by waiting for text. Fixtures go into the
 * PlayerManager singleton and ContinueWatchingStore before passBrand, so Home and Library read
 * them on their first load. A second class reruns the continue-watching restore with composition
 * effects dispatched onto the main looper.
 */
package com.norvito.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.library.WatchlistItem
import com.norvito.app.library.WatchlistStore
import com.norvito.app.model.StreamSource
import com.norvito.app.player.PlayerManager
import com.norvito.app.search.SearchHistory
import com.norvito.app.stubs.StubServer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * origin is the stub server's base URL, and the stream URLs in the fixtures are built from it.
     */
    private val origin = StubServer.start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Seeds a movie session and then saves it at 600 000 of 6 000 000 ms, which is 10 %, so it is
     * listed as in progress. The PlayerManager fields must be set before save is called.
     */
    private fun playing(tmdbId: Int, title: String, streamUrl: String?) {
        PlayerManager.tmdbId = tmdbId
        PlayerManager.mediaType = "movie"
        PlayerManager.season = 0
        PlayerManager.episode = 0
        PlayerManager.title = title
        // A null streamUrl leaves currentStream null, which gives an entry whose stream is no
        // longer known.
        PlayerManager.currentStream = streamUrl?.let {
            StreamSource("s1", "MediaFusion", title, "$title.mp4", "1080p", null, null, null, emptyList(), emptyList(), null, null, null, it)
        }
        ContinueWatchingStore.save(rule.activity, positionMs = 600_000L, durationMs = 6_000_000L)
    }

    @Test
    fun startShowsHomeAndTheBottomBarSwitchesTabs() {
        // The tab bar cannot be reached until the launch brand has passed and Home has loaded.
        rule.passBrand()
        rule.onNodeWithContentDescription("Library").performClick()
        rule.waitForText("Watchlist")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Settings")
        rule.onNodeWithContentDescription("Home").performClick()
        rule.waitForText("Trending Movies")
        rule.onNodeWithContentDescription("Search").performClick()
        rule.waitForText("Search NorviTo")
        // The first poster of the first row, "Trending Movies", is The Copper Road.
        rule.onNodeWithContentDescription("Home").performClick()
        // Takes the first clickable node inside any scrollable container. This depends on Home's
        // first row and its first poster coming first in the node order.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[0].performClick()
        rule.waitForText("Two estranged brothers")
    }

    @Test
    fun searchFindsTitlesKeepsRecentSearchesAndOpensDetails() {
        rule.passBrand()
        rule.onNodeWithContentDescription("Search").performClick()
        // onNode requires exactly one node with a set-text action, and that node is the search
        // field.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("zzz")
        rule.waitForText("No results found")
        field.performTextClearance()
        field.performTextInput("tide")
        rule.waitForText("1 found")
        rule.onNodeWithText("Tidewater").performClick()
        rule.waitForText("Season 1")
        // Both "zzz" and "tide" were typed, but the history is expected to hold only the query
        // that found results.
        assertEquals(listOf("tide"), SearchHistory.load(rule.activity))
    }

    @Test
    fun continueWatchingWhoseStreamIsGoneOpensDetails() {
        // The saved entry has no stream, so clicking it is expected to open the details page
        // rather than the player.
        playing(9105, "Midnight Ledger", null)
        rule.passBrand()
        rule.onNodeWithText("Midnight Ledger").performClick()
        rule.waitForText("An auditor finds")
    }

    @Test
    fun libraryClearsContinueWatchingAndOpensAWatchlistItem() {
        // The watchlist entry is added through the application context before launch. The test
        // checks later that Clear removes the stored entry and not just the card.
        playing(9101, "Harbor Lights", "$origin/media/mediafusion-1080.mp4")
        WatchlistStore.toggle(ApplicationProvider.getApplicationContext(), WatchlistItem(9201, "tv", "Tidewater", null))
        rule.passBrand()
        rule.onNodeWithContentDescription("Library").performClick()
        rule.waitForText("Harbor Lights")
        rule.onNodeWithText("Clear").performClick()
        rule.waitForText("Nothing in progress")
        assertTrue(ContinueWatchingStore.load(rule.activity).isEmpty())
        rule.onNodeWithText("Tidewater").performClick()
        rule.waitForText("Season 1")
    }

    /**
     * Walks the view tree depth-first and pairs each TextView's text with its view. The update
     * dialog is made of Views, not Compose, so the Compose finders cannot see it.
     */
    private fun texts(view: View): List<Pair<String, View>> = when (view) {
        is TextView -> listOf(view.text.toString() to view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun updateDialogShowsOnceAndUpdateNowOpensTheInstaller() {
        rule.passBrand()
        // Counting every dialog shown since launch that contains the update heading shows the
        // dialog appeared exactly once.
        val updates = ShadowDialog.getShownDialogs().filter { dialog ->
            texts(dialog.window!!.decorView).any { it.first.contains("New Update Ready") }
        }
        assertEquals(1, updates.size)
        // Makes the shadow package manager report that package installs are allowed before Update
        // Now is pressed.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        texts(updates.single().window!!.decorView).first { it.first == "Update Now" }.second.performClick()
        var installer: Intent? = null
        // Each poll runs the work that the download posted to the main looper, then takes the next
        // activity the app started, until an intent appears or 15 s pass.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            installer = shadowOf(rule.activity).nextStartedActivity
            installer != null
        }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // Shows that the APK was really fetched from the stub server and not only announced.
        assertTrue(StubServer.requests().any { it.path.endsWith("norvito-2.3.0.apk") })
    }
}

/**
 * The restore navigates from a coroutine that waits on the network: its effects run on the main
 * looper, as in the app, instead of the compose test's dispatcher that resumes on OkHttp's thread.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ContinueWatchingRestoreTest {
    /**
     * Every block is posted to the main looper, so effects run only when the test idles that
     * looper, as waitForText does on each poll.
     */
    private object MainLooperDispatcher : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    private val origin = StubServer.start()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = MainLooperDispatcher)

    @Test
    fun continueWatchingOnHomeRestoresThePlayer() {
        PlayerManager.tmdbId = 9101
        PlayerManager.mediaType = "movie"
        PlayerManager.title = "Harbor Lights"
        PlayerManager.currentStream = StreamSource(
            "s1", "MediaFusion", "Harbor Lights", "harbor.mp4", "1080p", null, null, null,
            emptyList(), emptyList(), null, null, null, "$origin/media/mediafusion-1080.mp4",
        )
        ContinueWatchingStore.save(rule.activity, positionMs = 600_000L, durationMs = 6_000_000L)
        rule.waitForText("Harbor Lights")
        // currentStream is cleared after the save, so the click has to restore the stream from the
        // stored entry; the final assertion checks the URL that came back.
        PlayerManager.currentStream = null
        rule.onNodeWithText("Harbor Lights").performClick()
        // The upper-case title is the text the player shows, so seeing it means navigation reached
        // the player.
        rule.waitForText("HARBOR LIGHTS")
        assertEquals("$origin/media/mediafusion-1080.mp4", PlayerManager.currentStream?.streamUrl)
    }
}
