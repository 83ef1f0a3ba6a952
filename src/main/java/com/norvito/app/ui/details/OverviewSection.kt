/*
 * Shows a title's overview under an "Overview" heading and leaves collapsing to ExpandableEpisode
 * with a four-line limit. Whitespace-only text counts as missing, because isBlank is used rather
 * than isEmpty, so an overview of only spaces renders nothing.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title's overview under a heading, collapsed to four lines with a Show More toggle.
 */
@Composable
fun OverviewSection(overview: String) {
    if (overview.isBlank()) return
    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
        Text("Overview", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        ExpandableEpisode(text = overview, maxLines = 4)
    }
}
