/*
 * Draws a full-screen loading screen for the player, and draws nothing while show is false. Every
 * value except title is read from PlayerManager: the background image, logo, media type and
 * episode details. One infinite transition drives a slow zoom on both the background and the logo
 * or title. A gradient darkens the top and bottom, and a centred column shows a loading label that
 * depends on the media type.
 */
package com.norvito.app.player

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun LoadingOverlay(title: String, show: Boolean) {
    // Returning before any remember call leaves no remembered state while hidden, so the zoom
    // restarts from scale 1 each time the overlay is shown again.
    if (!show) return

    val context = LocalContext.current

    val imageUrl =
        if (PlayerManager.mediaType == "tv" && PlayerManager.episodeStill.isNotBlank()) {
            PlayerManager.episodeStill
        } else {
            PlayerManager.backdropUrl.ifBlank { PlayerManager.posterUrl }
        }

    // The request is rebuilt only when the URL or tmdbId changes, so the recompositions caused by
    // each animation frame reuse one request. The cache keys join tmdbId and URL, so the same URL
    // under another id gets its own cache entries.
    val cleanImageRequest = remember(imageUrl, PlayerManager.tmdbId) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .crossfade(false)
            .memoryCacheKey("player-loading-${PlayerManager.tmdbId}-$imageUrl")
            .diskCacheKey("player-loading-${PlayerManager.tmdbId}-$imageUrl")
            .build()
    }

    val infiniteTransition = rememberInfiniteTransition(label = "loading")

    // The scale runs from 1 to 1.08 over 9000 ms, then reverses back, so one full zoom-in-and-out
    // cycle lasts 18 seconds.
    val imageScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "zoom"
    )

    // This uses the same spec as imageScale on the same transition, so the logo and background
    // zoom in step.
    val logoScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logoScale"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {

        // Crop fills the whole screen, and the scale modifier then enlarges the image beyond the
        // screen bounds instead of leaving gaps at the edges.
        AsyncImage(
            model = cleanImageRequest,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .scale(imageScale),
            contentScale = ContentScale.Crop
        )

        // The gradient goes from 45% black at the top, through transparent in the middle, to 70%
        // black at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.45f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.70f)
                        )
                    )
                )
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The logo image is shown when its URL is non-blank, otherwise the plain title text;
            // both pulse with logoScale.
            if (PlayerManager.logoUrl.isNotBlank()) {

                AsyncImage(
                    model = PlayerManager.logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.7f)
                        .height(120.dp)
                        .scale(logoScale),
                    contentScale = ContentScale.Fit
                )

            } else {

                Text(
                    text = title,
                    modifier = Modifier.scale(logoScale),
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Only "tv" shows the season and episode lines; any other mediaType value gets the
            // movie label.
            if (PlayerManager.mediaType == "tv") {

                Text(
                    text =
                        "Season ${PlayerManager.season} • Episode ${PlayerManager.episode}",
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 18.sp
                )

                // The 6 dp spacer sits inside this check, so a blank episode title leaves no extra
                // gap.
                if (PlayerManager.episodeTitle.isNotBlank()) {

                    Spacer(modifier = Modifier.height(6.dp))

                    Text(
                        text = PlayerManager.episodeTitle,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "Loading Episode...",
                    color = Color(0xFFD0D0D0),
                    fontSize = 16.sp
                )

            } else {

                Text(
                    text = "Loading Movie...",
                    color = Color(0xFFD0D0D0),
                    fontSize = 16.sp
                )
            }
        }
    }
}
