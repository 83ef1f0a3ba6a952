/*
 * Shows a fading seek label at the top center of the player, with its arrows on the side given by
 * SeekSide and the given number of seconds.
 */
package com.norvito.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SeekIndicator(visible: Boolean, side: SeekSide, seconds: Int) {
    // Fades the whole overlay in and out when visible changes instead of removing it at once.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize()) {
            // For RIGHT and 10 this reads "10 Sec >>", and for LEFT "<< 10 Sec"; the first padding
            // offsets the pill from the top, and the padding after background spaces the text
            // inside the rounded dark pill.
            Text(
                text = if (side == SeekSide.RIGHT) "$seconds Sec >>" else "<< $seconds Sec",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 42.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color(0xFFFF2BD6),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
