/*
 * Waits 600 ms, shorter than the other indicators, then hides the seek indicator.
 */
package com.norvito.app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideSeekIndicator(showSeekIndicator: MutableState<Boolean>) {
    delay(600L)
    showSeekIndicator.value = false
}
