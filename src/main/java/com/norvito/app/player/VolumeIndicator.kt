/*
 * Holds two overlay pills that fade in and out with their visible flag. Each fills its parent so
 * it can pin itself at top centre, 42dp down. Both use the same translucent rounded background.
 * VolumeIndicator shows a percentage as text and as a bar. AspectIndicator shows only a title in
 * larger type. The caller owns the visible flag and the values, and decides when to hide the pill.
 */
package com.norvito.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Twin of BrightnessIndicator for the media volume, as a percentage of the stream's maximum.
 */
@Composable
internal fun VolumeIndicator(visible: Boolean, percent: Int) {
    // AnimatedVisibility keeps the content composed until fadeOut ends, so the latest percent
    // stays on screen while it fades.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // The full-size Box gives align(TopCenter) the whole parent to position in, rather than a
        // box that just wraps the pill.
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 42.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // percent is printed as given, with no clamping or rounding.
                Text("Volume ${percent}%", color = Color(0xFF00F5FF), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                // The bar takes percent as a fraction of 100; for example, 65 gives 0.65. The
                // lambda form reads the value when the bar draws.
                LinearProgressIndicator(
                    progress = { percent / 100f },
                    modifier = Modifier.height(4.dp).width(110.dp),
                    color = Color(0xFF00F5FF),
                    trackColor = Color.White.copy(alpha = 0.18f),
                )
            }
        }
    }
}

/**
 * Shows the title of the aspect mode just chosen, in the same pill as the seek indicator.
 */
@Composable
internal fun AspectIndicator(visible: Boolean, title: String) {
    // Uses the same fade and full-size box as VolumeIndicator.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize()) {
            // Here the Text carries the pill modifiers itself, since there is only one child.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 42.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
