/*
 * Builds the home feed as one lazy column with HomeSearchSection layered above it in the same Box.
 * The column holds an optional continue-watching header and horizontal row, then one ContentRow
 * per non-empty list of the home response, in the order homeRows fixes. Home data is read from
 * HomeViewModel, and until it is non-null only the continue-watching section can appear. Each
 * catalog row passes its own media type along with the tapped id, so rows of TV shows open TV
 * details.
 */
package com.norvito.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvito.app.components.ContentRow
import com.norvito.app.library.ContinueWatchingCard
import com.norvito.app.library.ContinueWatchingItem
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.network.HomeResponse
import com.norvito.app.network.Movie
import com.norvito.app.search.HomeSearchSection

/**
 * Home: continue watching, then one row per non-empty catalog list, with the search panel on top
 * while the bottom bar's Search has it open.
 */
@Composable
fun HomeScreen(
    onOpenDetails: (Int, String) -> Unit,
    onContinueWatching: (ContinueWatchingItem) -> Unit,
    showSearch: Boolean,
    onDismissSearch: () -> Unit,
) {
    val context = LocalContext.current
    val vm: HomeViewModel = viewModel()
    val home = vm.home.value
    // remember has no key, so the store is read once per composition lifetime: a resume point
    // saved while this screen stays composed only shows after it leaves and returns.
    val continueWatching = remember { ContinueWatchingStore.load(context) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // The heading and the row share a single lazy item, so the whole section is one list
            // entry and is left out entirely when nothing is stored.
            if (continueWatching.isNotEmpty()) {
                item {
                    Text(
                        text = "Continue Watching",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 20.dp, top = 28.dp, bottom = 16.dp),
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys must be unique within the row, since Compose throws when two
                        // entries share one.
                        items(continueWatching, key = { it.key }) { item ->
                            ContinueWatchingCard(item = item, onClick = { onContinueWatching(item) })
                        }
                    }
                }
            }
            // Row titles double as item keys; every title in homeRows is different, so the keys
            // never collide.
            homeRows(home).forEach { (title, type, movies) ->
                item(key = title) {
                    ContentRow(title = title, movies = movies, onMovieClick = { id -> onOpenDetails(id, type) })
                }
            }
        }

        // Drawn after the LazyColumn inside the Box, so it sits on top of the list when visible;
        // its item clicks go straight to onOpenDetails.
        HomeSearchSection(
            visible = showSearch,
            onClose = onDismissSearch,
            onItemClick = onOpenDetails,
        )
    }
}

/**
 * The non-empty lists of the home response as (row title, media type, titles).
 */
private fun homeRows(home: HomeResponse?): List<Triple<String, String, List<Movie>>> {
    // With no response yet there are no catalog rows.
    if (home == null) return emptyList()
    // The list order is the screen order. mapNotNull drops null and empty lists, so if trendingTv
    // is empty the next row moves up and the rest keep their order.
    return listOf(
        Triple("Trending Movies", "movie", home.trendingMovies),
        Triple("Trending TV Shows", "tv", home.trendingTv),
        Triple("Trending in Bollywood", "movie", home.trendingBollywood),
        Triple("Netflix", "movie", home.netflix),
        Triple("Prime Video", "movie", home.primeVideo),
        Triple("Apple TV+", "movie", home.appleTvPlus),
        Triple("Hulu", "movie", home.hulu),
        Triple("Popular Movies", "movie", home.popularMovies),
        Triple("Now Playing", "movie", home.nowPlaying),
        Triple("Upcoming", "movie", home.upcoming),
        Triple("Top Rated Movies", "movie", home.topRatedMovies),
        Triple("Popular TV Shows", "tv", home.popularTv),
        Triple("Top Rated TV Shows", "tv", home.topRatedTv),
        Triple("Airing Today", "tv", home.airingToday),
        Triple("On The Air", "tv", home.onTheAir),
    ).mapNotNull { (title, type, movies) ->
        movies?.takeIf { it.isNotEmpty() }?.let { Triple(title, type, it) }
    }
}
