package com.norvito.app.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogRepositoriesTest {
    @Before
    fun startServer() {
        StubServer.start()
    }

    @Test
    fun searchReturnsMatchingTitlesOnly() = runBlocking {
        val repository = SearchRepository()
        assertEquals(listOf(9201 to "tv"), repository.search("tIDE").map { it.id to it.type })
        assertTrue(repository.search("no such title").isEmpty())
    }

    @Test
    fun detailsLoadATvTitleAndAnotherSeason() = runBlocking {
        val repository = DetailsRepository()
        val first = repository.getDetails("tv", 9201).getOrThrow()
        assertEquals(listOf(1, 2), first.seasons.map { it.seasonNumber })
        assertEquals(listOf(1, 2, 3), first.episodes.map { it.episodeNumber })
        assertEquals("Tidewater", first.title)
        val second = repository.getDetails("tv", 9201, season = 2).getOrThrow()
        assertEquals(listOf("Undertow", "Leeward", "Breakwater", "High Water"), second.episodes.map { it.name })
        assertTrue(second.episodes.all { it.seasonNumber == 2 })
        assertTrue(repository.getDetails("tv", 1).isFailure)
    }
}
