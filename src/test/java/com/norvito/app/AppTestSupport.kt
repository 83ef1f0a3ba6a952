package com.norvito.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.ViewModelProvider
import com.norvito.app.stubs.StubRequest
import com.norvito.app.stubs.StubServer
import org.robolectric.Shadows.shadowOf

/** Waits, running what background work posted to the main thread, until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Lets MainActivity's 3 s launch brand pass and waits for Home's first row. */
fun ComposeTestRule.passBrand() {
    onNodeWithContentDescription("NorviTo").assertExists()
    mainClock.advanceTimeBy(3_500L)
    waitForText("Trending Movies")
}

/** Runs [block] while the stub server holds each answer that [held] picks for 1.5 s. */
fun holdingAnswers(held: (StubRequest) -> Boolean, block: () -> Unit) {
    StubServer.latency = { if (held(it)) 1_500L else 0L }
    try {
        block()
    } finally {
        StubServer.latency = { 0L }
    }
}

/**
 * Lifecycle's AndroidViewModelFactory singleton keeps the application of the first test that used
 * it; dropping it lets this test's view models read this test's preferences.
 */
fun resetAndroidViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
