/*
 * Shows the library as one lazy column: a continue-watching header with an optional Clear button,
 * the resume cards or an empty message, then the watchlist header and its rows or an empty
 * message. Both lists are read from their stores once, when the screen enters composition. Only
 * continue watching is held in mutable state, so Clear can empty it on screen at once, while the
 * watchlist stays as loaded. ContinueWatchingCard is shared with the home screen, so its fixed
 * width and layout apply there too.
 */
package com.norvito.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvito.app.network.tmdbImageUrl

/**
 * Library: continue watching with its progress and a Clear button, then the watchlist.
 */
@Composable
fun LibraryScreen(
    onOpenDetails: (Int, String) -> Unit,
    onContinueWatching: (ContinueWatchingItem) -> Unit,
) {
    val context = LocalContext.current
    // Mutable state so Clear can replace the list with an empty one without reading the store
    // again.
    var continueWatching by remember { mutableStateOf(ContinueWatchingStore.load(context)) }
    // Plain remember with no key: watchlist changes made elsewhere appear only after the screen is
    // entered again.
    val watchlist = remember { WatchlistStore.load(context) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                LibraryHeader("Continue Watching")
                if (continueWatching.isNotEmpty()) {
                    // Shown only when there is something to clear. The store is cleared before the
                    // state, so storage and screen end up agreeing.
                    TextButton(
                        onClick = {
                            ContinueWatchingStore.clear(context)
                            continueWatching = emptyList()
                        },
                        content = LibrarySingletons.LibraryScreenKt.clearButtonContent,
                    )
                }
            }
        }
        // The empty message replaces the cards, while the header above stays.
        if (continueWatching.isEmpty()) {
            item { LibraryEmptyText("Nothing in progress") }
        }
        // These keys share the column with the watchlist keys, so they must not match any
        // "mediaType-id" key below.
        items(continueWatching, key = { it.key }) { item ->
            ContinueWatchingCard(item = item, onClick = { onContinueWatching(item) })
        }

        item { LibraryHeader("Watchlist", Modifier.padding(top = 24.dp)) }
        if (watchlist.isEmpty()) {
            item { LibraryEmptyText("Your watchlist is empty") }
        }
        // Combining type and id keeps a movie and a show with the same id distinct, for example
        // "movie-550" and "tv-550".
        items(watchlist, key = { "${it.mediaType}-${it.id}" }) { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF151515))
                    .clickable { onOpenDetails(item.id, item.mediaType) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description, because the title text next to it already names the entry.
                AsyncImage(
                    model = tmdbImageUrl(item.poster),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp, 72.dp).clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(12.dp))
                Text(item.title, color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * One resume entry: backdrop, title, episode and how far it was watched.
 */
@Composable
fun ContinueWatchingCard(item: ContinueWatchingItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(220.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF151515))
            .clickable { onClick() },
    ) {
        // Prefers the backdrop at w780 and falls back to the poster when the backdrop is blank.
        AsyncImage(
            model = tmdbImageUrl(item.backdropUrl.ifBlank { item.posterUrl }, "w780"),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(110.dp),
        )
        // progress is stored as a percentage, so 45 becomes 0.45 of the bar.
        LinearProgressIndicator(
            progress = { item.progress / 100f },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Color(0xFFEB5363),
            trackColor = Color.White.copy(alpha = 0.18f),
        )
        Column(Modifier.padding(10.dp)) {
            Text(item.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // TV entries prefix the episode, giving "S2 E5 · 45% watched"; any other media type
            // shows only "45% watched".
            val episode = if (item.mediaType == "tv") "S${item.season} E${item.episode} · " else ""
            Text("$episode${item.progress}% watched", color = Color(0xFF9B98A3), fontSize = 12.sp)
        }
    }
}

/**
 * Shared heading style for both sections; the modifier lets the watchlist header add top spacing.
 */
@Composable
private fun LibraryHeader(title: String, modifier: Modifier = Modifier) {
    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = modifier)
}

@Composable
private fun LibraryEmptyText(text: String) {
    Text(text, color = Color.Gray, fontSize = 14.sp)
}
