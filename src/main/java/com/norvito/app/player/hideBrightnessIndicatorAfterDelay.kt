/*
 * Waits 750 ms, then hides the brightness indicator by setting it false.
 */
package com.norvito.app.player

private suspend fun hideBrightnessIndicatorAfterDelay(
    showBrightnessIndicator: androidx.compose.runtime.MutableState<Boolean>
) {
    kotlinx.coroutines.delay(750)
    showBrightnessIndicator.value = false
}
