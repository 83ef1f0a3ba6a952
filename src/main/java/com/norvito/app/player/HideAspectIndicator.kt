/*
 * Suspends for 800 ms, then hides the aspect indicator by clearing its state.
 */
package com.norvito.app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideAspectIndicator(showAspectIndicator: MutableState<Boolean>) {
    delay(800L)
    showAspectIndicator.value = false
}
