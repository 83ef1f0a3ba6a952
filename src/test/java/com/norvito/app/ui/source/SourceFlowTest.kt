/*
 * Runs the source flows in the full app: it searches from Home, opens a title's details page, and
 * then uses Select Source or Watch Now. The init block starts the stub server and resets the
 * player's shared state before the rule launches MainActivity. Each test also clears the request
 * log, so request checks cover only that test. Results are read from the stub's recorded requests
 * and from PlayerManager, which holds the stream being played and its source list.
 */
package com.norvito.app.ui.source

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.MainActivity
import com.norvito.app.passBrand
import com.norvito.app.player.PlayerManager
import com.norvito.app.resetAndroidViewModelFactory
import com.norvito.app.stubs.StubServer
import com.norvito.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Select Source and Watch Now, reached from a title's details page in the running app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SourceFlowTest {
    /**
     * These run before the rule below launches the activity, so no player state or view-model
     * factory from an earlier test reaches this one.
     */
    init {
        StubServer.start()
        PlayerManager.reset()
        resetAndroidViewModelFactory()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun clearRequests() = StubServer.clearRequests()

    /**
     * The 20-second limit allows for several addon answers arriving before the list settles.
     */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The vertical position in the root is used to compare the on-screen order of two sources.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** Finds [title] through Home's search and opens its details page. */
    private fun openDetails(query: String, title: String) {
        rule.passBrand()
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(query)
        // Waiting for "1 found" makes sure the search finished with one result before the title is
        // tapped.
        rule.waitForText("1 found")
        rule.onNodeWithText(title).performClick()
        rule.waitForText("Select Source")
    }

    @Test
    fun selectSourceListsAddonTabsSortsThemAndPlaysOneInThePlayer() {
        // commit writes the debrid key right away, before the app reads it for the addon requests.
        rule.activity.getSharedPreferences("norvito_debrid", Context.MODE_PRIVATE).edit()
            .putString("real_debrid", "rd-key").commit()
        openDetails("ledger", "Midnight Ledger")
        rule.onNodeWithText("Select Source").performClick()
        await { shown("Torrentio") && shown("MediaFusion") && shown("Comet") && shown("2160p") }
        val addonCalls = StubServer.requests().filter { it.path == "/api/streams" }
        // Every addon request must carry the addons provider and the stored key, and the first
        // must also name the debrid provider.
        assertTrue(addonCalls.all { it.query["provider"] == "addons" && it.headers["x-debrid-key"] == "rd-key" })
        assertEquals("real_debrid", addonCalls.first().headers["x-debrid-provider"])
        // Premium providers stay locked here, so none of their endpoints may be called.
        assertTrue(StubServer.requests().none { it.path in setOf("/api/videasy", "/api/vegamovies", "/api/desiflix") })

        // Recommended puts the 2160p Torrentio source first; Seeders puts the 1080p one (1290) first.
        assertTrue(top("2160p") < top("1080p"))
        rule.onNodeWithText("Sort • Recommended").performClick()
        rule.onNodeWithText("Seeders").performClick()
        rule.waitForIdle()
        assertTrue(top("1080p") < top("2160p"))

        // After the Seeders sort, the first Play button belongs to the 1080p Torrentio source.
        rule.onAllNodesWithText("Play")[0].performScrollTo().performClick()
        rule.waitForText("MIDNIGHT LEDGER")
        val playing = PlayerManager.currentStream!!
        assertEquals("1080p", playing.quality)
        assertEquals("Torrentio", playing.addon)
        // The player gets the whole list in the sorted order, not only the source that was played.
        assertEquals(listOf("1080p", "2160p"), PlayerManager.sources.map { it.quality })
        assertEquals(9105, PlayerManager.tmdbId)
    }

    @Test
    fun watchNowRunsNoProviderWhileLockedAndEndsAtNoSources() {
        openDetails("monsoon", "Monsoon Letters")
        // The log is cleared after the details page loads, so only requests from Watch Now are
        // counted.
        StubServer.clearRequests()
        rule.onNodeWithText("Watch Now", substring = true).performClick()
        await { shown("No playable sources found") }
        // While locked, the only API call Watch Now may make is fetching its config. With no
        // provider run, it ends at "No playable sources found" and nothing plays.
        assertTrue(StubServer.requests().none { it.path.startsWith("/api/") && it.path != "/api/watch-now-config" })
        assertNull(PlayerManager.currentStream)
    }
}
