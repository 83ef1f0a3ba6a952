/*
 * Shows MovieDetailsScreen for stub titles and checks its hero, metadata, seasons, menu actions
 * and download gate against what the stub server answers. Each test starts the server and clears
 * its request log, so request checks see only that test's calls. Most tests show a title by id and
 * type, wait for a text that marks the load as done, then scroll and assert. One test swaps the id
 * through Compose state to check that late answers for an earlier title do not land on the one now
 * shown.
 */
package com.norvito.app.ui.details

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.MovieDetailsScreen
import com.norvito.app.holdingAnswers
import com.norvito.app.library.WatchlistStore
import com.norvito.app.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailsScreenTest {
    /**
     * This hosts the details screen directly in a bare activity, with the source and autoplay
     * callbacks left empty.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.clearRequests()
    }

    private fun show(id: Int, type: String) = rule.setContent {
        MovieDetailsScreen(id, type, onOpenSource = { _, _, _, _ -> }, onAutoPlay = { _, _, _, _ -> })
    }

    /**
     * The substring match lets a partial text, such as "404" inside an error message, count as
     * shown.
     */
    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * This scrolls the first scrollable node, the outer page, and then returns the node by exact
     * text for the caller to assert on or tap.
     */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    /**
     * The hero's "More" button opens the menu, and the item is picked by its content description.
     */
    private fun openMenuItem(description: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    @Test
    fun movieShowsHeroRatingsMetaOverviewProvidersAndCast() {
        show(9101, "movie")
        await("Select Source")
        rule.onNodeWithContentDescription("Harbor Lights").assertExists()
        rule.onNodeWithText("Watch Now", substring = true).assertExists()
        // These are the ratings, runtime and genre that the stub server sends for title 9101, each
        // expected as its own text node.
        listOf("7.6", "84%", "79%", "7.8", "3.7", "118 min", "Mystery").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        scrollTo("A lighthouse keeper's daughter reopens the case of a ship lost in the fog.").assertExists()
        scrollTo("Available On")
        rule.onNodeWithContentDescription("Netflix").assertExists()
        scrollTo("Mara Ellison").assertExists()
        rule.onNodeWithText("June Calloway").assertExists()
    }

    @Test
    fun tvShowListsSeasonOneAndChangingSeasonLoadsItsEpisodes() {
        show(9201, "tv")
        await("Select Episode")
        rule.onNodeWithText("Returning Series").assertExists()
        scrollTo("1. Slack Water").assertExists()
        // The first tap opens the season picker and the second chooses Season 2, which must fetch
        // that season and replace season 1's episodes.
        rule.onNodeWithText("Season 1").performClick()
        rule.onNodeWithText("Season 2").performClick()
        await("1. Undertow")
        assertTrue(StubServer.requests().any { it.path == "/api/details" && it.query["season"] == "2" })
        assertEquals(0, rule.onAllNodesWithText("1. Slack Water").fetchSemanticsNodes().size)
    }

    /** Answers for the title shown before, or for its season, arrive late and never land on the one shown now. */
    @Test
    fun lateAnswersForAnEarlierTitleAreDropped() {
        // Holding the id in Compose state means that changing it recomposes the same screen with a
        // new title, rather than building a new one.
        var id by mutableIntStateOf(9201)
        rule.setContent { MovieDetailsScreen(id, "tv", onOpenSource = { _, _, _, _ -> }, onAutoPlay = { _, _, _, _ -> }) }
        await("Select Episode")
        // Per the test's description, answers to requests for 9201 are held back while this block
        // runs, so they arrive after the screen has moved on.
        holdingAnswers({ it.query["id"] == "9201" }) {
            rule.onNodeWithText("Season 1").performClick()
            rule.onNodeWithText("Season 2").performClick()
            // The id is switched while 9201's season 2 request is still waiting, so its answer is
            // a late one for a title no longer shown.
            id = 9202
            await("1. Bins Night")
            // This gives a late 9201 answer time to be handled before the next steps, so a wrongly
            // applied answer would already show.
            idleFor(2_000)
            rule.onNodeWithText("Season 1").performClick()
            rule.onNodeWithText("Season 2").performClick()
            await("1. Roadworks")

            // Going to 9201 and straight back starts another 9201 load whose answer is held. The
            // screen must end on 9202's first season and must not show 9201's episodes.
            id = 9201
            rule.waitForIdle()
            id = 9202
            await("Select Episode")
            idleFor(2_000)
            scrollTo("1. Bins Night").assertExists()
            assertEquals(0, rule.onAllNodesWithText("1. Slack Water").fetchSemanticsNodes().size)
        }
    }

    /**
     * This keeps draining the main looper until the given wall-clock time has passed. The five
     * extra seconds on the timeout keep waitUntil from failing first.
     */
    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        rule.waitUntil(ms + 5_000) { shadowOf(Looper.getMainLooper()).idle(); System.currentTimeMillis() > end }
    }

    @Test
    fun unknownTitleShowsTheError() {
        // No title has this id, so the stub answers with an error and the screen should show
        // "404".
        show(999_999, "movie")
        await("404")
    }

    @Test
    fun heroMenuTogglesTheWatchlist() {
        show(9103, "movie")
        await("Select Source")
        openMenuItem("Watchlist")
        assertTrue(WatchlistStore.contains(rule.activity, 9103, "movie"))
        assertEquals("Added to Watchlist", ShadowToast.getTextOfLatestToast())
        // The same menu item removes the title again, so it works as a toggle.
        openMenuItem("Watchlist")
        assertEquals(false, WatchlistStore.contains(rule.activity, 9103, "movie"))
    }

    @Test
    fun heroMenuOpensTheTrailerAndShares() {
        show(9103, "movie")
        await("Select Source")
        openMenuItem("Trailer")
        val trailer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, trailer.action)
        assertEquals("https://www.youtube.com/watch?v=ml-trailer-01", trailer.dataString)
        openMenuItem("Share")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text starts with the title on its own line.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Monsoon Letters\n"))
    }

    @Test
    fun episodeAndSeasonDownloadsStopAtThePremiumGate() {
        show(9202, "tv")
        await("Select Episode")
        // A long press on an episode starts a download, which the locked premium gate should
        // refuse with a toast.
        scrollTo("1. Bins Night").performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals("Premium sources are locked", ShadowToast.getTextOfLatestToast())
        // The toast is reset so the next check cannot pass on the episode's toast instead of the
        // season's.
        ShadowToast.reset()
        rule.onNodeWithContentDescription("Download Season").performClick()
        rule.waitForIdle()
        assertEquals("Premium sources are locked", ShadowToast.getTextOfLatestToast())
        // Neither download reached a stream lookup or a media fetch.
        assertTrue(StubServer.requests().none { it.path.startsWith("/api/streams") || it.path.startsWith("/media/") })
    }
}
