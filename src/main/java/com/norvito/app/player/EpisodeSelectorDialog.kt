/*
 * Shows a modal list of episodes and reports which one the user taps. The caller owns both the
 * open state and the current episode: tapping an entry or dismissing only calls the callbacks, so
 * the caller must flip `visible` to close the dialog.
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
import com.norvito.app.model.Episode

@Composable
fun EpisodeSelectorDialog(
    visible: Boolean,
    episodes: List<Episode>,
    currentEpisode: Int,
    onDismiss: () -> Unit,
    onEpisodeSelected: (Episode) -> Unit
) {
    // When `visible` is false nothing is composed, so the dialog leaves the screen only after the
    // caller sets it to false.
    if (!visible) return

    // Back press or an outside tap calls `onDismiss`; the dialog does not hide itself.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The height cap of 260dp keeps the dialog compact, and a long list scrolls inside the
            // `LazyColumn` instead.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .widthIn(max = 480.dp)
                    .heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color(0xFF171717))
                    .border(1.dp, Color(0xFF323232), RoundedCornerShape(30.dp))
            ) {
                Text(
                    text = "Episodes",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                HorizontalDivider(color = Color(0xFF2E2E2E))
                LazyColumn(
                    contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // `currentEpisode` is matched against `episodeNumber`, not the list index, so
                    // every entry sharing that number is highlighted. A blank name falls back to
                    // the title text, so episode 3 without a name reads "Episode 3" twice. An
                    // empty list shows only the header.
                    items(episodes) { episode ->
                        SelectorCard(
                            title = "Episode ${episode.episodeNumber}",
                            subtitle = episode.name.ifBlank { "Episode ${episode.episodeNumber}" },
                            isSelected = episode.episodeNumber == currentEpisode,
                            onClick = { onEpisodeSelected(episode) }
                        )
                    }
                }
            }
        }
    }
}
