/*
 * On disposal, saves the position for continue-watching, then releases the player. The save
 * happens only when the duration is positive, so an unknown duration, which ExoPlayer reports as a
 * negative value, is skipped.
 */
package com.norvito.app.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.norvito.app.library.ContinueWatchingStore

class ReleasePlayerOnDispose(
    private val exoPlayer: ExoPlayer,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        val total = exoPlayer.duration
        if (total > 0) ContinueWatchingStore.save(context, exoPlayer.currentPosition, total)
        exoPlayer.release()
    }
}
