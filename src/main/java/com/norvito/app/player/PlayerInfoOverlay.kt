/*
 * Draws a small translucent info card: a rounded accent bar beside a column of text lines for the
 * title, an optional season and episode line, the source, and a quality, codec and audio summary.
 * The caller passes in every value, and the composable keeps no state of its own. The text lines
 * stack top to bottom in a fixed order, and the episode line is the only one that can be hidden.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used only for the vertical bar drawn beside the text.
 */
private val Accent = Color(0xFF8B5CF6)

@Composable
fun PlayerInfoOverlay(
    title: String,
    mediaType: String,
    season: Int,
    episode: Int,
    source: String,
    quality: String,
    codec: String,
    audio: String
) {
    // The first padding comes before the background, so it acts as a margin outside the card; the
    // second padding comes after it and spaces the content inside the rounded background.
    Row(
        modifier = Modifier
            .padding(top = 20.dp, end = 16.dp)
            .background(Color(0x44181818), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A Spacer sized 4dp by 46dp serves as the bar; RoundedCornerShape(50) means 50 percent
        // corners, which rounds both ends fully.
        Spacer(
            modifier = Modifier
                .width(4.dp)
                .height(46.dp)
                .background(Accent, RoundedCornerShape(50))
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(
                text = title.uppercase(),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // This is an exact, case-sensitive match: any other mediaType, including "movie",
            // hides this line and ignores season and episode.
            if (mediaType == "tv") {
                // Each number is padded to at least two digits, so season 3 and episode 7 give
                // "S03 • E07", while 12 stays "12" and 123 stays "123".
                Text(
                    text = "S${season.toString().padStart(2, '0')} • E${episode.toString().padStart(2, '0')}",
                    color = Color(0xFFB5B5B5),
                    fontSize = 12.sp
                )
            }
            Text(
                text = source,
                color = Color(0xFFB5B5B5),
                fontSize = 12.sp
            )
            // The three values are joined in a fixed order with bullets; this line takes the
            // theme's bodySmall style instead of a fixed font size.
            Text(
                text = "$quality • $codec • $audio",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
