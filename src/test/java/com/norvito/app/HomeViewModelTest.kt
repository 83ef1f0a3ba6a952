package com.norvito.app

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeViewModelTest {
    @Before
    fun startServer() {
        StubServer.start()
    }

    @Test
    fun homeIsFilledFromTheCatalog() {
        val model = HomeViewModel()
        val deadline = System.currentTimeMillis() + 10_000
        while (model.home.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val home = checkNotNull(model.home.value)
        assertEquals("The Copper Road", home.trendingMovies?.first()?.title)
        assertEquals(listOf("Tidewater", "The Quiet District"), home.trendingTv?.map { it.name })
        assertEquals(listOf(9103), home.trendingBollywood?.map { it.id })
        assertEquals(listOf(9104), home.upcoming?.map { it.id })
    }
}
