/*
 * Robolectric tests for the continue-watching store, the watchlist store and search history, all
 * backed by the application context. ContinueWatchingStore.save takes the title it stores from the
 * PlayerManager singleton, so playing has to set those fields before each save. Entries are keyed
 * as type:id:season:episode.
 */
package com.norvito.app.library

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.player.PlayerManager
import com.norvito.app.search.SearchHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The defaults describe a TV episode, S1 E2.
     */
    private fun playing(tmdbId: Int, mediaType: String = "tv", season: Int = 1, episode: Int = 2) {
        PlayerManager.tmdbId = tmdbId
        PlayerManager.mediaType = mediaType
        PlayerManager.season = season
        PlayerManager.episode = episode
        PlayerManager.title = "Title $tmdbId"
    }

    @Test
    fun continueWatchingSavesUnderItsKeyAndResumes() {
        playing(42)
        ContinueWatchingStore.save(context, positionMs = 600_000L, durationMs = 3_000_000L)
        val item = ContinueWatchingStore.load(context).single()
        assertEquals("tv:42:1:2", item.key)
        assertEquals(600_000L, ContinueWatchingStore.getPosition(context, "tv", 42, 1, 2))
        // A neighbouring episode has no entry, so its position reads as 0.
        assertEquals(0L, ContinueWatchingStore.getPosition(context, "tv", 42, 1, 3))
    }

    @Test
    fun continueWatchingDoesNotResumeNearTheEndAndDropsFinished() {
        playing(7, "movie", 0, 0)
        // 85 % but inside the last minute: kept, not resumed.
        ContinueWatchingStore.save(context, positionMs = 340_000L, durationMs = 400_000L)
        assertEquals(1, ContinueWatchingStore.load(context).size)
        // The entry is still listed, but getPosition gives 0, so playback would start from the
        // beginning.
        assertEquals(0L, ContinueWatchingStore.getPosition(context, "movie", 7, 0, 0))
        // 90 %: the entry is dropped.
        ContinueWatchingStore.save(context, positionMs = 360_000L, durationMs = 400_000L)
        assertTrue(ContinueWatchingStore.load(context).isEmpty())
    }

    @Test
    fun continueWatchingKeepsTheThirtyNewest() {
        for (id in 1..32) {
            playing(id)
            ContinueWatchingStore.save(context, positionMs = 60_000L, durationMs = 3_000_000L)
            // The 2 ms pause gives each save its own timestamp, so the newest-first order of the
            // 32 entries is fixed.
            Thread.sleep(2)
        }
        val items = ContinueWatchingStore.load(context)
        assertEquals(30, items.size)
        // The list is newest first. Of 32 saves the 30 newest remain, so ids 1 and 2 are evicted.
        assertEquals(32, items.first().tmdbId)
        assertFalse(items.any { it.tmdbId <= 2 })
    }

    @Test
    fun watchlistToggleAddsThenRemoves() {
        val item = WatchlistItem(5, "movie", "Five", null)
        assertTrue(WatchlistStore.toggle(context, item))
        assertTrue(WatchlistStore.contains(context, 5, "movie"))
        assertFalse(WatchlistStore.contains(context, 5, "tv"))
        assertFalse(WatchlistStore.toggle(context, item))
        assertFalse(WatchlistStore.contains(context, 5, "movie"))
    }

    @Test
    fun searchHistoryKeepsFiveNewestWithoutRepeats() {
        // Seven saves hold six distinct queries. The repeated "b" moves to the front instead of
        // being added twice, and the cap of five drops "a".
        listOf("a", "b", "c", "d", "e", "f", "b").forEach { SearchHistory.save(context, it) }
        assertEquals(listOf("b", "f", "e", "d", "c"), SearchHistory.load(context))
    }
}
