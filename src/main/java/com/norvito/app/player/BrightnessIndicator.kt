/*
 * Shows a fading pill near the top centre of the screen with the brightness percentage as text and
 * as a thin bar. The caller controls both visibility and value, and nothing is stored here.
 */
package com.norvito.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BrightnessIndicator(visible: Boolean, brightness: Int) {
    // When visible turns false, the content stays on screen until the fade-out ends.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // The full-size Box lets the Column be placed at the top centre with align.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Modifier order matters: the 42dp padding comes before clip, so it moves the pill
            // down instead of enlarging it. The padding after background insets the content inside
            // the dark fill.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 42.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The percentage is shown as given, with no clamping, so 65 gives "Brightness
                // 65%".
                Text("Brightness ${brightness}%", color = Color(0xFF00F5FF), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    // brightness is a percentage; the indicator expects 0..1
                    progress = remember<() -> Float>(brightness) { { brightness / 100f } },
                    modifier = Modifier
                        .height(4.dp)
                        .width(110.dp),
                    color = Color(0xFF00F5FF),
                    trackColor = Color.White.copy(alpha = 0.18f),
                )
            }
        }
    }
}
