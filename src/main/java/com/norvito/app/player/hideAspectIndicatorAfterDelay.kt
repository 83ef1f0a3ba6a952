/*
 * Waits 800 ms, then hides the aspect indicator by setting it false.
 */
package com.norvito.app.player

private suspend fun hideAspectIndicatorAfterDelay(
    showAspectIndicator: androidx.compose.runtime.MutableState<Boolean>
) {
    kotlinx.coroutines.delay(800)
    showAspectIndicator.value = false
}
