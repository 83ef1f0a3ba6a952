/*
 * Draws a header row with the current season label, a dropdown listing every supplied season, and
 * a separate download icon. Tapping the label opens the menu. Picking an item closes the menu and
 * passes that season's number to the caller. The caller must pass it back in as currentSeason
 * before the label changes. The open/closed flag is the only state kept here; everything else
 * comes from the parameters.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvito.app.model.Season

@Composable
fun SeasonDropdown(
    seasons: List<Season>,
    currentSeason: Int,
    onSeasonSelected: (Int) -> Unit,
    onDownloadSeason: () -> Unit
) {
    // The flag survives recomposition but resets to closed when this leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Surface(color = androidx.compose.ui.graphics.Color.Transparent) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the label-and-arrow group opens the menu. The download icon has its own click
            // handler, so tapping it starts a download without opening the list.
            Row(Modifier.clickable { expanded = true }, verticalAlignment = Alignment.CenterVertically) {
                Text("Season $currentSeason", color = androidx.compose.ui.graphics.Color.White, style = MaterialTheme.typography.titleMedium)
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = androidx.compose.ui.graphics.Color.White)
            }
            Icon(Icons.Default.Download, contentDescription = "Download Season", modifier = Modifier.clickable(onClick = onDownloadSeason), tint = androidx.compose.ui.graphics.Color.White)
        }
        // Dismissing by tapping outside or pressing back only closes the menu and leaves
        // currentSeason unchanged. An empty seasons list opens an empty menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            seasons.forEach { season ->
                DropdownMenuItem(text = { Text("Season ${season.seasonNumber}") }, onClick = {
                    expanded = false
                    onSeasonSelected(season.seasonNumber)
                })
            }
        }
    }
}
