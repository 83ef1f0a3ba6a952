/*
 * Waits 800 ms, then hides the volume indicator; cancelling during the delay leaves it shown.
 */
package com.norvito.app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideVolumeIndicator(showVolumeIndicator: MutableState<Boolean>) {
    delay(800L)
    showVolumeIndicator.value = false
}
