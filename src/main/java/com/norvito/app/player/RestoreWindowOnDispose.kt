/*
 * Undoes the player's window changes on disposal: lets the screen turn off again and restores the
 * system UI visibility and brightness captured beforehand. Reassigning the attributes is what
 * applies the brightness change to the window.
 */
package com.norvito.app.player

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class RestoreWindowOnDispose(
    private val activity: Activity,
    private val originalSystemUiVisibility: Int,
    private val originalBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.decorView.systemUiVisibility = originalSystemUiVisibility
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = originalBrightness }
    }
}
