/*
 * Waits 800 ms, then sets the shared brightness indicator state to false, hiding it.
 */
package com.norvito.app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideBrightnessIndicator(showBrightnessIndicator: MutableState<Boolean>) {
    delay(800L)
    showBrightnessIndicator.value = false
}
