package com.norvito.app.ui.source

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.MovieDetailsScreen
import com.norvito.app.player.PlayerManager
import com.norvito.app.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SourceFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.clearRequests()
        PlayerManager.reset()
        // Lifecycle's AndroidViewModelFactory singleton would keep an earlier test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun selectSourceListsAddonTabsSortsThemAndPlaysOneInThePlayer() {
        rule.activity.getSharedPreferences("norvito_debrid", Context.MODE_PRIVATE).edit()
            .putString("real_debrid", "rd-key").commit()
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "details") {
                composable("details") {
                    MovieDetailsScreen(9105, "movie", onOpenSource = { t, id, s, e -> nav.navigate("source/$t/$id/$s/$e") }, onAutoPlay = { _, _, _, _ -> })
                }
                composable("source/{type}/{id}/{season}/{episode}") { entry ->
                    val args = entry.arguments!!
                    SourceScreen(nav, args.getString("id")!!.toInt(), args.getString("type")!!, args.getString("season")!!.toInt(), args.getString("episode")!!.toInt())
                }
                composable("player") { Text("Player") }
            }
        }
        await { shown("Select Source") }
        rule.onNodeWithText("Select Source").performClick()
        await { shown("Torrentio") && shown("MediaFusion") && shown("Comet") && shown("2160p") }
        val addonCalls = StubServer.requests().filter { it.path == "/api/streams" }
        assertTrue(addonCalls.all { it.query["provider"] == "addons" && it.headers["x-debrid-key"] == "rd-key" })
        assertEquals("real_debrid", addonCalls.first().headers["x-debrid-provider"])
        assertTrue(StubServer.requests().none { it.path in setOf("/api/videasy", "/api/vegamovies", "/api/desiflix") })

        // Recommended puts the 2160p Torrentio source first; Seeders puts the 1080p one (1290) first.
        assertTrue(top("2160p") < top("1080p"))
        rule.onNodeWithText("Sort • Recommended").performClick()
        rule.onNodeWithText("Seeders").performClick()
        rule.waitForIdle()
        assertTrue(top("1080p") < top("2160p"))

        rule.onAllNodesWithText("Play")[0].performScrollTo().performClick()
        await { shown("Player") }
        assertEquals("player", nav.currentDestination?.route)
        val playing = PlayerManager.currentStream!!
        assertEquals("1080p", playing.quality)
        assertEquals("Torrentio", playing.addon)
        assertEquals(listOf("1080p", "2160p"), PlayerManager.sources.map { it.quality })
        assertEquals(9105, PlayerManager.tmdbId)
    }

    @Test
    fun watchNowRunsNoProviderWhileLockedAndEndsAtNoSources() {
        var played = 0
        rule.setContent { AutoPlayScreen(9103, "movie", 0, 0) { played++ } }
        await { shown("No playable sources found") }
        assertTrue(StubServer.requests().none { it.path.startsWith("/api/") && it.path != "/api/watch-now-config" })
        assertEquals(0, played)
    }
}
