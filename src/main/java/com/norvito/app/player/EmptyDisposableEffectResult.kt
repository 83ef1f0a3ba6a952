/*
 * A disposal result whose dispose does nothing, for effects without cleanup.
 */
package com.norvito.app.player

import androidx.compose.runtime.DisposableEffectResult

internal object EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
