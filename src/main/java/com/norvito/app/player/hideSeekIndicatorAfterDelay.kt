/*
 * Waits 650 ms, then hides the seek indicator by setting it false.
 */
package com.norvito.app.player

import kotlinx.coroutines.delay

private suspend fun hideSeekIndicatorAfterDelay(
    showSeekIndicator: androidx.compose.runtime.MutableState<Boolean>
) {
    delay(650)
    showSeekIndicator.value = false
}
