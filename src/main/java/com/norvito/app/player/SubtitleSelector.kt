/*
 * Shows a modal subtitle picker with an "Off" row followed by one row per track, and reports the
 * user's choice only through callbacks. The caller owns both visibility and the current selection.
 * Dismissing, the off row and each track row each call a different callback. Each track row gets a
 * display name from its language code and a tag line from keywords in its label.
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
fun SubtitleSelector(
    visible: Boolean,
    tracks: List<SubtitleTrack>,
    selectedTrack: SubtitleTrack?,
    onDismiss: () -> Unit,
    onDisable: () -> Unit,
    onTrackSelected: (SubtitleTrack) -> Unit
) {
    // Returning before Dialog means nothing is composed while hidden; this code never hides
    // itself, so the caller must set visible to false from its callbacks.
    if (!visible) return

    // A dismiss request only calls onDismiss, and choosing a row does not close the dialog here.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Width is 74% of the available width, capped at 460dp; the 260dp height cap makes
            // long track lists scroll inside the LazyColumn.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .widthIn(max = 460.dp)
                    .heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Color(0xFF171717))
                    .border(1.dp, Color(0xFF323232), RoundedCornerShape(30.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Subtitles",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
                )
                
                HorizontalDivider(color = Color(0xFF2E2E2E))
                
                LazyColumn(
                    contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The off row always comes first and shows as selected whenever selectedTrack
                    // is null.
                    item {
                        SelectorCard(
                            title = "🚫 Off",
                            subtitle = "Disable subtitles",
                            isSelected = selectedTrack == null,
                            onClick = { onDisable() }
                        )
                    }

                    items(tracks) { track ->
                        val langCode = track.language.lowercase()
                        // Codes are matched lowercased, so "EN" shows English. Unlisted codes such
                        // as "de" fall back to the uppercased original, "DE", and a region code
                        // like "en-us" shows "EN-US".
                        val nativeName = when (langCode) {
                            "en" -> "🇺🇸 English"
                            "es" -> "🇪🇸 Spanish"
                            "fr" -> "🇫🇷 French"
                            "hi" -> "🇮🇳 Hindi"
                            "te" -> "🇮🇳 Telugu"
                            "ta" -> "🇮🇳 Tamil"
                            "ml" -> "🇮🇳 Malayalam"
                            "kn" -> "🇮🇳 Kannada"
                            "ja" -> "🇯🇵 Japanese"
                            "ko" -> "🇰🇷 Korean"
                            else -> track.language.uppercase()
                        }

                        // Tags are checked as case-insensitive substrings in the fixed order
                        // Forced, PGS, SRT. The separator is added only after earlier text, so
                        // "forced pgs" gives "Forced • PGS" and a label with none of them gives an
                        // empty subtitle.
                        val tags = buildString {
                            if (track.label.contains("FORCED", ignoreCase = true)) append("Forced")
                            if (track.label.contains("PGS", ignoreCase = true)) {
                                if (isNotEmpty()) append(" • ")
                                append("PGS")
                            }
                            if (track.label.contains("SRT", ignoreCase = true)) {
                                if (isNotEmpty()) append(" • ")
                                append("SRT")
                            }
                        }

                        SelectorCard(
                            title = nativeName,
                            subtitle = tags,
                            isSelected = selectedTrack?.groupIndex == track.groupIndex && selectedTrack?.trackIndex == track.trackIndex,
                            onClick = { onTrackSelected(track) }
                        )
                    }
                }
            }
        }
    }
}
