package com.norvito.app.integrations

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TraktManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        StubServer.start()
    }

    @Test
    fun deviceCodeFlowConnectsAfterAPendingPoll() = runBlocking {
        val code = TraktManager.requestDeviceCode().getOrThrow()
        TraktManager.savePendingDeviceCode(context, code)
        assertFalse(TraktManager.poll(context, code.deviceCode).getOrThrow())
        assertFalse(TraktManager.isConnected(context))
        assertTrue(TraktManager.poll(context, code.deviceCode).getOrThrow())
        assertTrue(TraktManager.isConnected(context))
        assertEquals(null, TraktManager.pendingDeviceCode(context))
        assertTrue(TraktManager.cachedProfile(context)!!.username.startsWith("viewer"))
    }
}
