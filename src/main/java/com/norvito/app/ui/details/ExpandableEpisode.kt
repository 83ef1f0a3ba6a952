/*
 * Shows episode text cut to a few lines with an ellipsis, plus a Show More / Show Less link that
 * flips a remembered flag. When the flag is set, the line limit is lifted, and the column animates
 * the change in height.
 */
package com.norvito.app.ui.details

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ExpandableEpisode(text: String, maxLines: Int = 2, modifier: Modifier = Modifier) {
    // Starts collapsed; remember keeps the flag across recompositions, but it resets when the
    // composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // animateContentSize sits on the column, so the height change animates when the limit is
    // lifted.
    Column(modifier = modifier.animateContentSize()) {
        Text(
            text = text,
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis
        )
        // The link appears only when the text is longer than 120 characters, judged by character
        // count rather than by measured line overflow.
        if (text.length > 120) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (expanded) "Show Less" else "Show More",
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable { expanded = !expanded }
            )
        }
    }
}
