/*
 * Stacks the player's overlay layers in one full-screen box: a loading layer, an info panel at the
 * top end, the caller's controls at the bottom and the caller's settings content. One visible flag
 * fades the info panel and controls in and out together, while the loading and settings layers
 * take no part in it.
 */
package com.norvito.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun PlayerOverlay(
    visible: Boolean,
    isLoading: Boolean,
    isBuffering: Boolean,
    title: String,
    mediaType: String,
    season: Int,
    episode: Int,
    source: String,
    quality: String,
    codec: String,
    audio: String,
    controls: @Composable () -> Unit,
    settings: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The loading layer ignores visible; it gets show true whenever isLoading or isBuffering
        // is true, even while the controls are hidden.
        LoadingOverlay(title = title, show = isLoading || isBuffering)
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.TopEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // This panel receives every media field, while the loading layer receives only the
            // title.
            PlayerInfoOverlay(
                title = title,
                mediaType = mediaType,
                season = season,
                episode = episode,
                source = source,
                quality = quality,
                codec = codec,
                audio = audio
            )
        }
        // wrapContentHeight keeps the controls their natural height at the bottom edge instead of
        // stretching them.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .wrapContentHeight(),
            enter = fadeIn(),
            exit = fadeOut()
        ) { controls() }
        // Settings are not wrapped in AnimatedVisibility, so visible never hides them, and as the
        // last child of the Box they draw above all other layers.
        settings()
    }
}
