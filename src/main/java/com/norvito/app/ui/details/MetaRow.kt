/*
 * Renders a details response as a wrapping row of spaced chips that do nothing when tapped. Chips
 * come in call order: year, certification, runtime, then the series fields when the type is "tv",
 * then each genre. Null or blank fields produce no chip.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvito.app.model.DetailsResponse

@Composable
fun MetaRow(details: DetailsResponse) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Year is checked for blank instead of null; the other optional fields are skipped only
        // when null.
        if (details.year.isNotBlank()) MetaChip(details.year)
        details.certification?.let { MetaChip(it) }
        // A runtime of 45 becomes "45 min".
        details.runtime?.let { MetaChip("$it min") }
        // Only the exact string "tv" shows status, season and episode chips; any other type skips
        // them.
        if (details.type == "tv") {
            details.status?.let { MetaChip(it) }
            details.numberOfSeasons?.let { seasons ->
                val s = if (seasons > 1) "s" else ""
                MetaChip("$seasons Season$s")
            }
            details.numberOfEpisodes?.let { eps ->
                MetaChip("$eps Episodes")
            }
        }
        details.genres.forEach { MetaChip(it) }
    }
}

@Composable
private fun MetaChip(text: String) {
    // The empty onClick leaves the chip as a plain label with white text on a dark container.
    AssistChip(
        onClick = { /* no-op */ },
        label = { Text(text, color = Color.White) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = Color(0xFF242424),
        ),
        modifier = Modifier.padding(0.dp)
    )
}
