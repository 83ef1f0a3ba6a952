/*
 * Draws one full-width rounded, clickable card with a bold title and an optional dimmer subtitle,
 * whose background marks the selected row.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of the player's pickers; a blank subtitle is left out.
 */
@Composable
fun SelectorCard(title: String, subtitle: String, isSelected: Boolean, onClick: () -> Unit) {
    // Modifier order matters: the outer padding is a margin outside the card, clip comes before
    // background so the fill is rounded, and clickable comes before the inner padding so the whole
    // card, padding included, takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (isSelected) Color(0xFF7E2730) else Color(0xFF222222))
            .border(1.dp, Color(0xFF333333), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // isNotBlank also drops a whitespace-only subtitle, leaving a title-only card rather than
        // an empty second line.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = Color.White.copy(alpha = 0.58f), fontSize = 12.sp)
        }
    }
}
