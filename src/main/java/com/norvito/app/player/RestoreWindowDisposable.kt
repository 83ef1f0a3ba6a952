/*
 * On disposal, clears the keep-screen-on flag and restores the system UI visibility and screen
 * brightness captured when this was created.
 */
package com.norvito.app.player

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

private class RestoreWindowDisposable(
    private val activity: Activity,
    private val originalSystemUiVisibility: Int,
    private val originalBrightness: Float,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.decorView.systemUiVisibility = originalSystemUiVisibility
        // The attributes are assigned back after editing so the window applies the restored
        // brightness.
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = originalBrightness
        }
    }
}
