/*
 * Shows a modal sheet of every stream for one title or episode and lets the user switch to one. A
 * keyed effect asks SourceViewModel to scan for sources. The sheet reads the result as state, so
 * it fills in when the scan finishes. Until then it falls back to the list stored on
 * PlayerManager. PlayerManager also supplies the title, year and current stream, so the sheet
 * reads player state it does not own. A tap hands the source to PlayerSessionViewModel before the
 * sheet closes itself.
 */
package com.norvito.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvito.app.model.publicProviderLabel
import com.norvito.app.model.publicTechnicalDetails
import com.norvito.app.settings.premium.PremiumAccessStore
import com.norvito.app.viewmodel.SourceViewModel

/**
 * Bottom sheet of the title's sources, loaded as the source list loads them (the sources handed to
 * the player show until the scan returns any). Picking one switches the stream through the
 * player session.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSourceSheet(tmdbId: Int, mediaType: String, season: Int, episode: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val sessionVm: PlayerSessionViewModel = viewModel()
    val sourceVm: SourceViewModel = viewModel()
    // remember with no keys reads the unlock flag once, when the sheet enters composition, so
    // unlocking while the sheet is open is not seen until it is shown again.
    val premiumUnlocked = remember { PremiumAccessStore.isUnlocked(context) }
    // Keyed on the four identifiers only, so the scan reruns when the episode changes but not when
    // premiumUnlocked changes.
    LaunchedEffect(tmdbId, mediaType, season, episode) {
        // Blank title or year is sent as null rather than as an empty string.
        sourceVm.loadSources(
            mediaType, tmdbId, season, episode,
            PlayerManager.title.ifBlank { null }, PlayerManager.year.ifBlank { null },
            premiumUnlocked = premiumUnlocked,
        )
    }
    val loaded by sourceVm.sources.collectAsState()
    // ifEmpty covers both the moment before the scan returns and a scan that returns nothing. In
    // both cases the player's own list shows; for example, zero scanned and three handed sources
    // shows those three.
    val sources = loaded.ifEmpty { PlayerManager.sources }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        dragHandle = PlayerSourceSheetSingletons.dragHandle,
        containerColor = Color(0xFF171717),
    ) {
        Text(
            "Sources",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        LazyColumn(
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A row is highlighted when its URL equals the current stream's URL, so rows sharing a
            // URL all highlight. With no current stream, the comparison is against null.
            // playSource runs before onDismiss, so the switch starts even though the sheet then
            // leaves composition.
            items(sources) { source ->
                SelectorCard(
                    title = source.publicProviderLabel(),
                    subtitle = source.publicTechnicalDetails().joinToString(" • "),
                    isSelected = source.streamUrl == PlayerManager.currentStream?.streamUrl,
                    onClick = {
                        sessionVm.playSource(source)
                        onDismiss()
                    },
                )
            }
        }
    }
}
