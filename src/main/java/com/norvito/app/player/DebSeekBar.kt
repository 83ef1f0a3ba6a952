/*
 * Provides the player's seek slider and its time-label formatter. The slider follows the live
 * progress until a drag starts, then follows the finger and reports one seek on release.
 */
package com.norvito.app.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Seek bar over 0..duration ms. While dragged it shows the drag position; onSeek gets the position
 * once, when the drag ends.
 */
@Composable
fun DebSeekBar(progress: Float, duration: Float, onSeek: (Float) -> Unit) {
    // Null means no drag is in progress, so the slider shows progress.
    var dragValue by remember { mutableStateOf<Float?>(null) }
    // A duration of 0 or less still yields a usable range of 0..1.
    val max = duration.coerceAtLeast(1f)
    // Clamping pins an out-of-range progress at an end. On release the drag value goes to onSeek
    // once and is cleared.
    Slider(
        value = (dragValue ?: progress).coerceIn(0f, max),
        onValueChange = { dragValue = it },
        onValueChangeFinished = {
            dragValue?.let(onSeek)
            dragValue = null
        },
        valueRange = 0f..max,
        colors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = Color(0xFF00F5FF),
            inactiveTrackColor = Color.White.copy(alpha = 0.25f),
        ),
        modifier = Modifier.fillMaxWidth().height(28.dp).semantics { contentDescription = "Seek bar" },
    )
}

/** ms as m:ss, or h:mm:ss from an hour up: 75_000 gives "1:15", 3_725_000 gives "1:02:05". */
fun formatTime(ms: Long): String {
    // Negative input counts as 0, and integer division drops milliseconds: 1_999 gives 1 second.
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
