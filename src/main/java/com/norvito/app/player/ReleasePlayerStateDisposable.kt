/*
 * On disposal, releases the view model's player state, then clears PlayerManager's current stream
 * and source list.
 */
package com.norvito.app.player

import androidx.compose.runtime.DisposableEffectResult

internal class ReleasePlayerStateDisposable(
    private val vm: PlayerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.releasePlayerState()
        PlayerManager.currentStream = null
        PlayerManager.sources = emptyList()
    }
}
