/*
 * Shows a modal dialog that lists audio tracks and reports a tapped track through onTrackSelected.
 * For each track it builds a flag-and-language title from the language code or label, and a codec
 * and channel subtitle from the label. The caller owns both visibility and selection: this code
 * only reads show and selectedTrack, and picking a track does not close the dialog by itself. Each
 * row is derived only from its own track's fields.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun AudioSelector(
    show: Boolean,
    tracks: List<AudioTrack>,
    selectedTrack: AudioTrack?,
    onDismiss: () -> Unit,
    onTrackSelected: (AudioTrack) -> Unit
) {
    // Returning before Dialog means no window is composed while hidden, so setting show to true
    // again builds the dialog afresh.
    if (!show) return

    // A back press or a tap outside only calls onDismiss; the caller must set show to false for
    // the dialog to disappear.
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Width is 85% of the available width but capped at 460dp, so 400dp available gives
            // 340dp and 700dp gives 460dp. The 340dp height cap makes long lists scroll inside the
            // card. Clip comes before background so the fill takes the rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .widthIn(max = 460.dp)
                    .heightIn(max = 340.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color(0xFF171717))
                    .border(1.dp, Color(0xFF323232), RoundedCornerShape(26.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Audio Language Selection",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                )
                HorizontalDivider(color = Color(0xFF2E2E2E))
                
                // An empty list shows this message in place of an empty scroll area, so the card
                // never collapses to just the header.
                if (tracks.isEmpty()) {
                    Text("No audio tracks available", modifier = Modifier.padding(24.dp), color = Color.White)
                } else {
                    // weight with fill = false lets the list take only the height it needs, up to
                    // what the header and divider leave under the height cap. Short lists keep the
                    // card small and long ones scroll.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One card per track, in the order the caller supplied.
                        items(tracks) { track ->
                            // ExoPlayerScreen's "Unknown" placeholder counts as no language, not as "kn".
                            val langLower = track.language.lowercase().takeUnless { it == "unknown" }.orEmpty()
                            // The label is lowercased once so each substring check below ignores
                            // case.
                            val labelLower = track.label.lowercase()
                            
                            // The language matches by its start, so "eng" shows English while "ben",
                            // "chi" and "ita" do not pass for English, Hindi or Tamil. The label
                            // matches by substring and the first branch wins, so a label naming both
                            // Hindi and English shows Hindi.
                            val displayTitle = when {
                                langLower.startsWith("hi") || labelLower.contains("hindi") -> "🇮🇳 Hindi"
                                langLower.startsWith("en") || labelLower.contains("english") -> "🇬🇧 English"
                                langLower.startsWith("ta") || labelLower.contains("tamil") -> "🇮🇳 Tamil"
                                langLower.startsWith("te") || labelLower.contains("telugu") -> "🇮🇳 Telugu"
                                langLower.startsWith("ml") || labelLower.contains("malayalam") -> "🇮🇳 Malayalam"
                                langLower.startsWith("kn") || labelLower.contains("kannada") -> "🇮🇳 Kannada"
                                langLower.startsWith("ja") || labelLower.contains("japanese") -> "🇯🇵 Japanese"
                                langLower.startsWith("ko") || labelLower.contains("korean") -> "🇰🇷 Korean"
                                langLower.startsWith("fr") || labelLower.contains("french") -> "🇫🇷 French"
                                langLower.startsWith("es") || labelLower.contains("spanish") -> "🇪🇸 Spanish"
                                langLower.startsWith("it") || labelLower.contains("italian") -> "🇮🇹 Italian"
                                // Reached only when neither the language prefix nor the label
                                // names a listed language. For example, language "de" with label
                                // "Stereo" at trackIndex 0 is titled native English.
                                track.trackIndex == 0 -> {
                                    "🇬🇧 English (Native)"
                                }
                                else -> {
                                    // Other unmatched tracks keep their label with its original
                                    // case, or show "Audio 3" for groupIndex 3 when the label is
                                    // blank.
                                    if (track.label.isNotBlank()) track.label else "Audio ${track.groupIndex}"
                                }
                            }

                            // Codec and channel layout come from two independent passes over the
                            // uppercased label, so "English AAC 5.1" gives "AAC 5.1". If neither
                            // pass appends anything, ifBlank substitutes a text chosen by
                            // trackIndex, with 0 giving "Main Video Track".
                            val codecInfo = buildString {
                                val labelUpper = track.label.uppercase()
                                when {
                                    // First match wins, so "E-AC-3" and "EAC3" show as Dolby
                                    // Digital Plus before "AC3" is tried.
                                    labelUpper.contains("E-AC-3") || labelUpper.contains("EAC3") -> append("Dolby Digital Plus")
                                    labelUpper.contains("AC3") -> append("Dolby Digital")
                                    labelUpper.contains("AAC") -> append("AAC")
                                    labelUpper.contains("TRUEHD") -> append("TrueHD")
                                    labelUpper.contains("DTS") -> append("DTS")
                                }
                                when {
                                    // At most one channel tag is appended, and 7.1 is tried before
                                    // 5.1 and 2.0.
                                    labelUpper.contains("7.1") -> append(" 7.1")
                                    labelUpper.contains("5.1") -> append(" 5.1")
                                    labelUpper.contains("2.0") -> append(" 2.0")
                                }
                            }.ifBlank { if (track.trackIndex == 0) "Main Video Track" else "External Audio" }

                            // Selection compares groupIndex and trackIndex rather than the track
                            // objects, so a selectedTrack held from an earlier list still marks
                            // the matching row. A null selection marks none.
                            SelectorCard(
                                title = displayTitle,
                                subtitle = codecInfo,
                                isSelected = selectedTrack?.groupIndex == track.groupIndex && selectedTrack?.trackIndex == track.trackIndex,
                                onClick = { onTrackSelected(track) }
                            )
                        }
                    }
                }
            }
        }
    }
}
