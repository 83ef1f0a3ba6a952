/*
 * Renders one stream source as a full-width card with three parts: a header with the provider
 * label and an optional quality badge, a detail section, and a button row with Play and an
 * optional second button. The accent from providerAccent tints the border, badge and both buttons'
 * content. The detail section has two forms. Sources whose addon or source text names one of three
 * addons show a formatted title. All others show a description, codec/audio/size chips and a line
 * of leftover technical details. The display helpers fill gaps from streamType, so the chips, the
 * leftover filter and DetailChip's hiding rule all depend on the same fallback strings.
 */
package com.norvito.app.ui.source

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvito.app.model.StreamSource
import com.norvito.app.model.formatAddonDisplayTitle
import com.norvito.app.model.publicDescription
import com.norvito.app.model.publicProviderLabel
import com.norvito.app.model.publicTechnicalDetails

@Composable
fun SourceCard(
    source: StreamSource,
    onClick: () -> Unit,
    onSecondaryClick: () -> Unit = {},
    showSecondary: Boolean = true
) {
    // Computed once per composition and reused for the border, badge and buttons, so all of them
    // follow the same premium number.
    val providerAccent = providerAccent(source)
    val border = BorderStroke(1.dp, providerAccent.copy(alpha = 0.28f))

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF121214)),
        border = border
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The 1f weight gives the label all width the badge does not take, which keeps the
                // badge at the right edge and makes a long label ellipsize instead of pushing the
                // badge off.
                Text(
                    text = source.publicProviderLabel(),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // A null or blank quality shows no badge. The header then holds only the label.
                source.quality?.takeIf { it.isNotBlank() }?.let { quality ->
                    SourceBadge(quality, providerAccent)
                }
            }

            // Addon-based sources show their formatted title instead of the detail chips
            val addonSource = "${source.addon} ${source.source ?: ""}"
            // Case-insensitive substring test over addon and source joined by a space, with a null
            // source adding nothing. For example, addon "Torrentio" with a null source gives
            // "Torrentio ", which contains "torrentio" and selects the title form. A name that
            // appears only in source matches too.
            val showFriendlyDetails = listOf("torrentio", "comet", "mediafusion").any {
                addonSource.contains(it, ignoreCase = true)
            }
            if (showFriendlyDetails) {
                Spacer(Modifier.height(8.dp))
                // A blank title falls back to the filename. This text has no maxLines, so the
                // whole formatted title wraps over as many lines as it needs within 92% of the
                // width.
                val detail = formatAddonDisplayTitle(source.title.takeIf { it.isNotBlank() } ?: source.filename)
                Text(
                    text = detail,
                    color = Color.White.copy(alpha = 0.90f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 19.sp,
                    modifier = Modifier.fillMaxWidth(0.92f)
                )
            } else {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = source.publicDescription(),
                    color = Color.White.copy(alpha = 0.68f),
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Every chip is always called, but DetailChip emits nothing for "Unknown", so
                    // a missing field simply drops out of the row. A "Direct" codec fallback still
                    // shows.
                    DetailChip("▣", displayCodec(source), Color(0xFF54D6FF))
                    DetailChip("♫", displayAudio(source), Color(0xFFFFB44A))
                    DetailChip("◫", displaySize(source), Color(0xFF9BE15D))
                }

                // Skip details already shown as the badge or chips
                val extra = source.publicTechnicalDetails().filterNot { item ->
                    item.equals(source.quality, ignoreCase = true) ||
                        item.equals(displayCodec(source), ignoreCase = true) ||
                        item.equals(displayAudio(source), ignoreCase = true) ||
                        item.equals(displaySize(source), ignoreCase = true)
                }.joinToString(" • ")
                // Empty when there are no technical details or when every one duplicates the badge
                // or a chip. For example, details ["1080p", "HEVC", "HDR"] with quality "1080p"
                // and codec "HEVC" leave "HDR". Because the filter compares against the fallback
                // strings, an "Unknown" detail is dropped whenever a chip falls back to "Unknown".
                if (extra.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = extra,
                        color = Color.White.copy(alpha = 0.58f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With Download shown, Play gets 1.45 of 2.45 of the width left after the 10dp gap,
                // about 59%. Without Download, Play fills the row.
                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .weight(1.45f)
                        .height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = providerAccent.copy(alpha = 0.14f),
                        contentColor = providerAccent
                    )
                ) {
                    Text("▶", fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(8.dp))
                    Text("Play", fontWeight = FontWeight.Bold)
                }
                // When false, Play is the only weighted child and takes the whole row.
                if (showSecondary) {
                    Button(
                        onClick = onSecondaryClick,
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.08f),
                            contentColor = providerAccent
                        ),
                        content = SourceCardSingletons.downloadButtonContent
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped label whose 16% alpha background and text share one color, here the provider accent.
 */
@Composable
private fun SourceBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(40.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DetailChip(icon: String, value: String?, accent: Color) {
    // Returning before emitting anything leaves no empty chip. The parent's spacedBy gap then
    // appears only between chips that were actually drawn.
    if (value.isNullOrBlank() || value.equals("Unknown", ignoreCase = true) || value == "—") return
    Row(
        modifier = Modifier
            .background(accent.copy(alpha = 0.10f), RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(icon, color = accent, fontSize = 11.sp)
        Text(value, color = Color.White.copy(alpha = 0.82f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Accent color chosen by the number in a "premium source N" label
private fun providerAccent(source: StreamSource): Color {
    // Requires at least one whitespace between "premium source" and the digits, in any letter
    // case. toIntOrNull yields null for digit runs too long for an Int, which falls to the default
    // color.
    val premiumNumber = Regex("premium source\\s+(\\d+)", RegexOption.IGNORE_CASE)
        .find("${source.addon} ${source.source ?: ""}")
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // Only the listed numbers get their own color. For example, "Premium Source 10" maps to 10,
    // while "premium source 4" or no match at all gets the default.
    return when (premiumNumber) {
        3 -> Color(0xFFB388FF)
        6 -> Color(0xFF4DD0E1)
        9 -> Color(0xFFFFB74D)
        10 -> Color(0xFF66BB6A)
        11 -> Color(0xFFEC407A)
        13 -> Color(0xFF42A5F5)
        16 -> Color(0xFFFF7043)
        else -> Color(0xFFE50914)
    }
}

/**
 * A non-blank codec wins. Otherwise an "m3u8" stream shows "HLS", a "Direct" stream shows
 * "Direct", and anything else gets "Unknown", which DetailChip hides.
 */
private fun displayCodec(source: StreamSource): String {
    return source.codec?.takeIf { it.isNotBlank() }
        ?: when {
            source.streamType.equals("M3U8", ignoreCase = true) -> "HLS"
            source.streamType.equals("Direct", ignoreCase = true) -> "Direct"
            else -> "Unknown"
        }
}

/**
 * Only M3U8 streams get an audio fallback. Every other stream with no audio shows no audio chip.
 */
private fun displayAudio(source: StreamSource): String {
    return source.audio?.takeIf { it.isNotBlank() }
        ?: when {
            source.streamType.equals("M3U8", ignoreCase = true) -> "AAC"
            else -> "Unknown"
        }
}

private fun displaySize(source: StreamSource): String {
    val raw = source.size?.takeIf { it.isNotBlank() }
    // A size holding a "premium source N" label is not a real size
    val isPlaceholder = raw?.let { Regex("premium source\\s+\\d+", RegexOption.IGNORE_CASE).containsMatchIn(it) } == true
    return when {
        raw != null && !isPlaceholder -> raw
        // Reached when the size is missing or is a placeholder. HLS streams then read "Adaptive"
        // instead of being hidden.
        source.streamType.equals("M3U8", ignoreCase = true) -> "Adaptive"
        else -> "Unknown"
    }
}
