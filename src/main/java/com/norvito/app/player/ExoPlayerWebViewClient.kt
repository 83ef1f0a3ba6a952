/*
 * Clears the player's loading flag each time the WebView reports a page finished loading.
 */
package com.norvito.app.player

import android.webkit.WebView
import android.webkit.WebViewClient

class ExoPlayerWebViewClient(private val vm: PlayerViewModel) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        vm.setLoading(false)
    }
}
