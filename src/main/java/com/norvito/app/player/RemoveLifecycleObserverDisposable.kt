/*
 * On disposal, removes the given observer from the owner's lifecycle, so it stops receiving
 * lifecycle events after the effect ends.
 */
package com.norvito.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class RemoveLifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
