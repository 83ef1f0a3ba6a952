/*
 * Shows a modal dialog for picking a playback speed from eight fixed values. The caller owns both
 * the visibility flag and the current speed. A tap reports the chosen speed through
 * onSpeedSelected but does not close the dialog; closing happens only when the caller sets show to
 * false.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun SpeedSelector(
    show: Boolean,
    selectedSpeed: Float,
    onDismiss: () -> Unit,
    onSpeedSelected: (Float) -> Unit
) {
    // When hidden, nothing is composed, so the Dialog leaves composition and disappears.
    if (!show) return

    // These values are exact in binary floating point, so the equality checks below can match
    // them.
    val speeds = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

    // Back press or a tap outside the panel calls onDismiss, which should clear show.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Width is 74% of the available width, capped at 460dp; for example, 400dp gives
            // 296dp. Height stops at 260dp, so the list below scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .widthIn(max = 460.dp)
                    .heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color(0xFF171717))
                    .border(1.dp, Color(0xFF323232), RoundedCornerShape(30.dp))
            ) {
                Text(
                    text = "Playback Speed",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                HorizontalDivider(color = Color(0xFF2E2E2E))
                LazyColumn(
                    contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Titles use Float.toString, so 1f shows as "1.0x". Only exact equality marks
                    // a card as selected, so a speed such as 1.1f highlights none.
                    items(speeds) { speed ->
                        SelectorCard(
                            title = "${speed}x",
                            subtitle = if (speed == 1f) "Normal" else "Playback Speed",
                            isSelected = selectedSpeed == speed,
                            onClick = { onSpeedSelected(speed) },
                        )
                    }
                }
            }
        }
    }
}
