/*
 * Shows a search panel that slides in from the top, with a text field, a recent-searches list and
 * a horizontal row of result cards. Each keystroke cancels the pending search and starts a new one
 * after 300 ms, and SearchViewModel's results, loading and error flows then choose between a
 * spinner, an empty or error message and the cards. When the query is blank and the field has focus, entries from
 * SearchHistory are listed, and picking one fills the field and searches at once. Tapping a card
 * passes the current query to SearchHistory.save, reloads the list, then reports the item's id and
 * type to the caller.
 */
package com.norvito.app.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.norvito.app.R
import com.norvito.app.viewmodel.SearchViewModel
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for the panel; the caller owns visibility and decides what onClose and onItemClick
 * do.
 */
@Composable
fun HomeSearchSection(
    visible: Boolean,
    onClose: () -> Unit,
    onItemClick: (Int, String) -> Unit,
) {
    // The lambdas return the negated full height, so the panel enters from above and leaves
    // upward. Once the exit animation ends the content leaves composition, so state remembered
    // inside it (query, focus, pending job) starts fresh on the next show.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        HomeSearchContent(onClose, onItemClick)
    }
}

@Composable
private fun HomeSearchContent(
    onClose: () -> Unit,
    onItemClick: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // Scoped to the nearest ViewModelStoreOwner rather than to this composable, so results and
    // loading outlive the panel being hidden.
    val searchVm = viewModel<SearchViewModel>()
    // collectAsState recomposes the panel whenever the view model emits new results or a new
    // loading flag.
    val results by searchVm.results.collectAsState()
    val loading by searchVm.loading.collectAsState()
    val error by searchVm.error.collectAsState()
    // Coroutines launched here are cancelled when the panel leaves composition, which also drops
    // any search still waiting out its delay.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Holds the pending debounced search so the next keystroke can cancel it before it fires.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Updated by onFocusChanged on the field; the recent-searches list only appears while this is
    // true.
    var inputFocused by remember { mutableStateOf(false) }
    // Read from SearchHistory once, on first composition; it is reloaded only after a result card
    // is tapped.
    var recentSearches by remember { mutableStateOf(SearchHistory.load(context)) }
    // Attached to the field below so the clear button can put the cursor back into it.
    val focusRequester = remember { FocusRequester() }

    // statusBarsPadding keeps the field clear of the system status bar before the fixed insets are
    // applied.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.debflix_logo),
                    contentDescription = "NorviTo",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }

            // Typing drives the debounce; the keyboard's search action and the clear button call
            // search directly, without waiting.
            TextField(
                value = query,
                onValueChange = {
                    query = it
                    searchJob?.cancel()
                    // Debounce typing so only the latest query is searched
                    searchJob = scope.launch {
                        // Debounce window: typing "a", "ab", "abc" each under 300 ms apart cancels
                        // the first two jobs, so only one search runs.
                        delay(300)
                        // Reads the query state when the delay ends, not when the job was
                        // launched, so it always sends the latest text.
                        searchVm.search(query)
                    }
                },
                singleLine = true,
                placeholder = {
                    Text(
                        "Search NorviTo",
                        color = Color(0xFFB7B7B7),
                        fontSize = 16.sp,
                    )
                },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing searches the empty string at once. A debounce job that is still
                        // waiting is not cancelled, but it reads query when it fires and so would
                        // also send the empty string.
                        IconButton(onClick = { query = ""; searchVm.search(""); focusRequester.requestFocus() }) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Clear",
                                modifier = Modifier.size(25.dp),
                                tint = Color.White,
                            )
                        }
                    } else {
                        // Shown only while the field is empty; it is decorative, so it has no
                        // content description.
                        Icon(
                            androidx.compose.material.icons.Icons.Default.Search,
                            contentDescription = null,
                            tint = Color(0xFFD0CDD7),
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { searchVm.search(query) }),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF232228),
                    unfocusedContainerColor = Color(0xFF232228),
                    cursorColor = Color(0xFFEB5363),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .focusRequester(focusRequester)
                    .onFocusChanged { inputFocused = it.isFocused },
            )
        }

        Spacer(Modifier.height(14.dp))
        // Uses isBlank while the trailing icon uses isNotEmpty, so a query of only spaces shows
        // the clear button yet still shows recent searches instead of results.
        if (query.isBlank()) {
            if (inputFocused) {
                // Selecting an entry searches right away, skipping the 300 ms debounce.
                RecentSearchesDropdown(
                    searches = recentSearches,
                    onSelect = { selected ->
                        query = selected
                        searchVm.search(selected)
                    },
                )
            }
        } else {
            // Loading is checked first, so the spinner wins over both the empty message and stale
            // results until the view model clears the flag.
            when {
                loading -> Box(
                    Modifier.fillMaxWidth().height(96.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color.White)
                }

                results.isEmpty() -> Text(
                    error ?: "No results found",
                    color = Color.Gray,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 14.dp),
                )

                else -> {
                    // Header line with the title on the left and the result count, such as "7
                    // found", pushed to the right edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Search results",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "${results.size} found",
                            color = Color(0xFF9B98A3),
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Cards scroll sideways, 12 dp apart, with only vertical content padding.
                    androidx.compose.foundation.lazy.LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 4.dp),
                    ) {
                        // Keys combine type and id, such as "movie-42" and "tv-42", because ids
                        // alone can repeat across types and LazyRow keys must be unique. The click
                        // saves the query typed so far, not the card title, refreshes
                        // recentSearches so the list is current on the next focus, then calls
                        // onItemClick.
                        items(
                            items = results,
                            key = { "${it.type}-${it.id}" },
                            contentType = { "search-result" },
                        ) { item ->
                            SearchResultCard(
                                id = item.id,
                                title = item.title,
                                year = item.year,
                                languageCode = item.originalLanguage,
                                posterUrl = item.poster,
                                type = item.type,
                                onClick = {
                                    SearchHistory.save(context, query)
                                    recentSearches = SearchHistory.load(context)
                                    onItemClick(item.id, item.type)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the saved queries as a rounded list; choosing a row hands its text to onSelect.
 */
@Composable
private fun RecentSearchesDropdown(
    searches: List<String>,
    onSelect: (String) -> Unit,
) {
    // With no saved searches nothing is drawn at all, not even the empty rounded background.
    if (searches.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF17171B))
            .padding(vertical = 4.dp),
    ) {
        // Rows keep the order of the list passed in.
        searches.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(Icons.Default.History, contentDescription = null, tint = Color.Gray)
                Spacer(Modifier.width(8.dp))
                Text(
                    item,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Dividers go only between rows: with three entries they follow rows 0 and 1, never
            // the last.
            if (index < searches.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 52.dp, end = 14.dp)
                        .height(1.dp)
                        .background(Color.White.copy(alpha = 0.08f)),
                )
            }
        }
    }
}

/**
 * One fixed-width card with poster, type badge, title and an optional year and language line.
 */
@Composable
internal fun SearchResultCard(
    id: Int,
    title: String,
    year: String,
    languageCode: String?,
    posterUrl: String?,
    type: String?,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on id, type and posterUrl so the request is rebuilt only when the card shows a different
    // item. Memory and disk cache entries are named from type and id, as in "search-tv-42", since a
    // movie and a series can share an id. INEXACT
    // precision with a 240 by 360 target lets Coil decode near that size rather than exactly to
    // it.
    val request = remember(id, type, posterUrl) {
        ImageRequest.Builder(context)
            .data(posterUrl)
            .size(240, 360)
            .precision(Precision.INEXACT)
            .scale(Scale.FIT)
            .crossfade(false)
            .allowHardware(true)
            .memoryCacheKey("search-$type-$id")
            .diskCacheKey("search-$type-$id")
            .build()
    }

    // The whole 132 dp column is the click target, not only the poster.
    Column(
        modifier = Modifier
            .width(132.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
        ) {
            // A 0.68 width-to-height ratio on a 132 dp card gives a poster about 194 dp tall, and
            // Crop fills that box even when the image's own ratio differs.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.68f)
                    .clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop,
            )
            // Only the exact string "tv" gets SERIES; any other value, null included, is labelled
            // MOVIE.
            val typeLabel = if (type == "tv") "SERIES" else "MOVIE"
            Text(
                text = typeLabel,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Titles wrap to at most two lines before they are cut with an ellipsis.
        Text(
            text = title,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank years and null labels are dropped before joining. Year "2019" with code "ta" gives
        // "2019 • Tamil", code "EN" is lowercased first and gives "English", an unlisted code "fr"
        // gives "FR", and a blank year with a null code gives "".
        val meta = listOfNotNull(
            year.takeIf { it.isNotBlank() },
            searchLanguageLabel(languageCode),
        ).joinToString(" • ")
        // When both parts are missing, both the spacer and the text are skipped, so the card ends
        // right after the title.
        if (meta.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = meta,
                color = Color(0xFF9B98A3),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Known codes get a language name, others fall back to the upper-cased code
private fun searchLanguageLabel(code: String?): String? =
    when (code?.lowercase(Locale.ROOT)) {
        "bn" -> "Bengali"
        "en" -> "English"
        "hi" -> "Hindi"
        "ja" -> "Japanese"
        "ml" -> "Malayalam"
        "pa" -> "Punjabi"
        "ta" -> "Tamil"
        "te" -> "Telugu"
        "ur" -> "Urdu"
        "kn" -> "Kannada"
        "ko" -> "Korean"
        else -> code?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
    }
