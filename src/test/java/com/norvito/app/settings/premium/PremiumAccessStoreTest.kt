package com.norvito.app.settings.premium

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
class PremiumAccessStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        StubServer.start()
    }

    @Test
    fun anyCodeIsRefusedAndLeavesPremiumLocked() = runBlocking {
        val result = PremiumAccessStore.saveCode(context, " ANY-CODE-123 ", "viewer@example.com")
        assertFalse(result.success)
        assertEquals("This access code is not valid.", result.message)
        assertFalse(PremiumAccessStore.isUnlocked(context))
        val sent = StubServer.requests().last { it.path == "/api/premium/validate" }.body
        assertTrue(sent.contains("\"code\":\"ANY-CODE-123\""))
    }
}
