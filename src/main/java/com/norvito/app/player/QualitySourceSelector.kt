/*
 * Shows a dialog that lets the viewer switch to a different quality of the current stream. Choices
 * come from one of two places. If the current source has quality variants, those are used and
 * ranked by qualityVariantScore. Otherwise other sources with the same provider label are used and
 * ranked by qualityHeight. A tap reports the chosen source, plus the variant or null, through
 * onSourceSelected. Closing the dialog is left to the caller.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvito.app.model.StreamQualityVariant
import com.norvito.app.model.StreamSource
import com.norvito.app.model.publicDescription
import com.norvito.app.model.publicProviderLabel
import com.norvito.app.model.publicTechnicalDetails

@Composable
fun QualitySourceSelector(
    visible: Boolean,
    source: StreamSource?,
    sources: List<StreamSource>,
    onDismiss: () -> Unit,
    onSourceSelected: (StreamSource, StreamQualityVariant?) -> Unit
) {
    // Nothing is composed while hidden or without a current source, so the caller controls
    // visibility through both parameters.
    if (!visible || source == null) return

    val providerName = source.publicProviderLabel()
    // Variants take priority. Sibling sources are used only when the current source has no
    // variants at all.
    val choices = if (source.qualityVariants.isNotEmpty()) {
        // Variants tied to another episode are dropped. Ones with a null episode apply to every
        // episode.
        source.qualityVariants
            .filter { variant ->
                variant.episode == null || variant.episode == PlayerManager.episode
            }
            .distinctBy { it.id }
            .sortedByDescending { qualityVariantScore(it) }
            .map { variant -> QualityChoice(source = source, variant = variant) }
    } else {
        // The current source is listed here too, provided it is in sources. Duplicate stream URLs
        // keep their first occurrence.
        sources
            .filter { it.publicProviderLabel() == providerName }
            .distinctBy(StreamSource::streamUrl)
            .sortedWith(compareByDescending<StreamSource> { qualityHeight(it.quality) }.thenBy { it.codec.orEmpty() })
            .map { other -> QualityChoice(source = other, variant = null) }
    }
    
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF171717), RoundedCornerShape(24.dp))
                .padding(20.dp)
        ) {
            Text(
                text = "Playback Quality",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = when {
                    // Zero or one choice both show the single-quality message.
                    choices.size > 1 -> "Choose an available quality from $providerName"
                    else -> "$providerName supplied only this quality"
                },
                color = Color.White.copy(alpha = 0.58f),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp)
            )

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                items(choices, key = QualityChoice::key) { choice ->
                    val variant = choice.variant
                    val selected = variant?.let {
                        // A variant counts as selected if the source id is "cine:" plus the
                        // variant id, or if quality, codec and size all match. Two nulls compare
                        // equal here, so an unlabeled source matches an unlabeled variant.
                        source.id == "cine:${it.id}" ||
                            (
                                source.quality.equals(it.quality, ignoreCase = true) &&
                                    source.codec.equals(it.codec, ignoreCase = true) &&
                                    source.size == it.size
                                )
                    } ?: (choice.source.streamUrl == source.streamUrl)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (selected) Color(0xFF7E2730) else Color(0xFF262626),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable { onSourceSelected(choice.source, variant) }
                            .padding(14.dp)
                    ) {
                        Text(
                            text = variant?.let {
                                // Null parts are skipped, so a variant with quality "1080p" and
                                // size "2.1 GB" but no codec reads "1080p • 2.1 GB".
                                listOfNotNull(it.quality, it.codec, it.size).joinToString(" • ")
                            } ?: choice.source.publicTechnicalDetails().joinToString(" • ").ifBlank {
                                // This is the fallback for when a sibling source has no technical
                                // details to show.
                                choice.source.quality ?: "Auto"
                            },
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A blank variant title falls back to the source's description, the same
                        // as for sibling choices.
                        Text(
                            text = variant?.title?.takeIf(String::isNotBlank) ?: choice.source.publicDescription(),
                            color = Color.White.copy(alpha = 0.58f),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Takes the first run of 3 or 4 digits as the height, so "1080p" gives 1080 and "720p" gives 720.
 * Any "4k" gives 2160, and null or digit-free text gives 0.
 */
fun qualityHeight(value: String?): Int = when {
    value.orEmpty().contains("4k", ignoreCase = true) -> 2160
    else -> Regex("""(\d{3,4})""").find(value.orEmpty())?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
}

// Ranks by resolution, favouring full-size files and penalising samples or trailers.
fun qualityVariantScore(variant: StreamQualityVariant): Int {
    // Title and size are joined and lowercased so each keyword check below ignores case.
    val textValue = "${variant.title.orEmpty()} ${variant.size.orEmpty()}".lowercase()
    // Height times 1000 dominates the score. The bonuses add up to at most 75,000, so they only
    // reorder variants whose heights differ by less than 75. For example, a 1080p "Full" variant
    // of "2 GB" scores 1,150,000, while a 720p x264 variant scores 725,000.
    var score = qualityHeight(variant.quality) * 1000

    if (textValue.contains("sample") || textValue.contains("preview") || textValue.contains("trailer") || textValue.contains("15s") || textValue.contains("15 sec")) {
        score -= 1_000_000
    }

    // A "gb" in the text treats the file as gigabyte-sized.
    if (textValue.contains("gb")) score += 50_000
    if (textValue.contains("full")) score += 20_000
    if (textValue.contains("x264") || textValue.contains("h264")) score += 5_000

    return score
}
