/*
 * Draws one episode row: a 120×68 still, then a column with the numbered name, an optional runtime
 * and a two-line overview, then a trailing download icon. The card draws no episode state of its
 * own. The caller supplies three flags: a lighter background when selected, an accent border when
 * highlighted, and dimmed title text when watched. Taps go to onClick. Both a long press and the
 * download icon go to onLongClick, so they always trigger the same action.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvito.app.model.Episode

/**
 * Sized to 18 dp inside the icon button's larger touch target, with slightly dimmed white to match
 * the secondary text.
 */
private val downloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.85f)
    )
}

/**
 * One episode: still, number and name, runtime and overview. A tap plays it; a long press or the
 * download icon downloads it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EpisodeCard(
    episode: Episode,
    isSelected: Boolean,
    isWatched: Boolean,
    isHighlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here. The 16 dp outer padding stays outside the clipped, clickable
    // area, so the margins don't respond to touch. The clip comes before background, border and
    // clickable, so the fill, border and ripple all follow the 12 dp rounded corners. The inner 10
    // dp padding sits inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(if (isSelected) Color(0xFF262626) else Color(0xFF151515))
            .border(1.dp, if (isHighlighted) Color(0xFFE50914) else Color.Transparent, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null or failed still, the dark gray background stays visible as a placeholder at
        // the same size.
        AsyncImage(
            model = episode.still,
            contentDescription = null,
            modifier = Modifier.width(120.dp).height(68.dp).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Shown as "number. name" on one line. For example, episode 3 named "Pilot" gives "3.
            // Pilot", and longer names end in an ellipsis.
            Text(
                "${episode.episodeNumber}. ${episode.name}",
                color = if (isWatched) Color.White.copy(alpha = 0.6f) else Color.White,
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // No runtime means no line at all, so the overview moves up.
            episode.runtime?.let { Text("$it min", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
            // A blank overview is skipped entirely rather than leaving an empty text line.
            if (episode.overview.isNotBlank()) {
                Text(episode.overview, color = Color.LightGray, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Calls onLongClick, giving users an explicit tap target for the same action as the long
        // press.
        IconButton(onClick = onLongClick, content = downloadIcon)
    }
}
