/*
 * Builds the 450 dp hero at the top of the details page from one DetailsResponse. It stacks a
 * cropped backdrop, a darkening gradient, a top-end overflow menu, and a bottom block with the
 * logo or title, the metadata lines and the action bar. The menu is driven by two local states:
 * whether it is expanded, and whether the title is in the watchlist. The watchlist state is read
 * from WatchlistStore and updated from the value its toggle returns. The trailer and share buttons
 * hand off to other apps through intents. Every menu action collapses the menu afterwards. Play
 * and secondary clicks are not handled here; they are forwarded unchanged to DetailsActionBar.
 */
package com.norvito.app.ui.details

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvito.app.library.WatchlistItem
import com.norvito.app.library.WatchlistStore
import com.norvito.app.model.DetailsResponse

/** 
 * Hero header with backdrop, logo/title and metadata.
 */
@Composable
fun DetailsHero(
    details: DetailsResponse,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on id and type, so opening another title re-reads the store instead of keeping the
    // previous title's flag. The read happens synchronously during the first composition for each
    // key.
    var isInWatchlist by remember(details.id, details.type) {
        mutableStateOf(WatchlistStore.contains(context, details.id, details.type))
    }
    // Not keyed, so the menu keeps its open or closed state across detail changes while this
    // composable stays in composition.
    var showMenu by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(450.dp)
    ) {
        AsyncImage(
            model = details.backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // startY and endY are in pixels, not dp, so how much of the box is covered depends on
        // screen density. The backdrop is fully visible above 300 px and the gradient reaches
        // solid black at 1200 px. For example, at 3x density the box is 1350 px tall, so its
        // bottom 150 px are solid black.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x55000000),
                            Color.Black
                        ),
                        startY = 300f,
                        endY = 1200f
                    )
                )
        )

        // The 48 dp top padding pushes the buttons down from the very top edge of the backdrop.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The expanding actions come before the More button in the Row, so they grow out
                // to its left while More stays pinned at the end.
                AnimatedVisibility(
                    visible = showMenu,
                    enter = expandHorizontally() + fadeIn(),
                    exit = shrinkHorizontally() + fadeOut()
                ) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // toggle's return value becomes the new flag, and the toast reads that
                        // flag afterwards. So the message reflects the store's result, not the
                        // previous UI state.
                        FilledIconButton(
                            onClick = {
                                isInWatchlist = WatchlistStore.toggle(
                                    context,
                                    WatchlistItem(details.id, details.type, details.title, details.poster)
                                )
                                Toast.makeText(
                                    context,
                                    if (isInWatchlist) "Added to Watchlist" else "Removed from Watchlist",
                                    Toast.LENGTH_SHORT
                                ).show()
                                showMenu = false
                            },
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.35f))
                        ) {
                            // Same color as the primary button fill when the title is saved, white
                            // otherwise.
                            Icon(
                                imageVector = Icons.Default.Favorite,
                                contentDescription = "Watchlist",
                                tint = if (isInWatchlist) Color(0xFFE50914) else Color.White
                            )
                        }
                        FilledIconButton(
                            onClick = {
                                val trailerUrl = details.trailer?.key?.takeIf { it.isNotBlank() }?.let { "https://www.youtube.com/watch?v=$it" }
                                if (trailerUrl != null) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl))
                                    // ACTION_VIEW with an https URI leaves the choice of app
                                    // (browser or video app) to the system.
                                    context.startActivity(intent)
                                } else {
                                    Toast.makeText(context, "Trailer unavailable", Toast.LENGTH_SHORT).show()
                                }
                                showMenu = false
                            },
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.35f))
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "Trailer", tint = Color.White)
                        }
                        FilledIconButton(
                            onClick = {
                                val shareUrl = "https://movies.example/${details.type}/${details.id}"
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    // The MIME type must be set for share targets to match;
                                    // text/plain lists messaging and notes apps.
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_SUBJECT, details.title)
                                    putExtra(Intent.EXTRA_TEXT, "${details.title}\n$shareUrl")
                                }
                                context.startActivity(Intent.createChooser(intent, "Share ${details.title}"))
                                showMenu = false
                            },
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.35f))
                        ) {
                            shareIcon()
                        }
                    }
                }
                // The only control that opens the menu. Tapping it again collapses the menu
                // without running any action.
                FilledIconButton(
                    onClick = { showMenu = !showMenu },
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Black.copy(alpha = 0.35f))
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Color.White)
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A non-null logo URL is trusted to load. If the image fails, nothing falls back to
            // the text title, because the title is only drawn when logo is null.
            if (details.logo != null) {
                AsyncImage(
                    model = details.logo,
                    contentDescription = details.title,
                    modifier = Modifier
                        .width(190.dp)
                        .height(70.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // The title is used as-is, with no line limit, so a long title can wrap onto
                // several lines at 38 sp.
                Text(
                    text = details.title,
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Year is always first. Certification and runtime are each appended with a bullet
            // separator only when they are non-null. For example, year 2020, no certification and
            // runtime 120 give "2020 • 120 min".
            val meta = buildString {
                append(details.year)
                details.certification?.let { append(" • ").append(it) }
                details.runtime?.let { append(" • ").append(it).append(" min") }
            }

            Text(
                text = meta,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 16.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            // An empty genres list produces an empty string, so the line shows no text.
            Text(
                text = details.genres.joinToString(" • "),
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.height(10.dp))

            // Always "Watch Now", so DetailsActionBar always shows the play icon here.
            val primary = "Watch Now"
            // Any type other than "tv" gets the movie-style label. This matches the scroll versus
            // source split in the secondary click handler of the caller.
            val secondary = if (details.type == "tv") "Select Episode" else "Select Source"

            DetailsActionBar(
                primaryText = primary,
                secondaryText = secondary,
                onPrimaryClick = onPrimaryClick,
                onSecondaryClick = onSecondaryClick
            )
        }
    }
}

private val trailerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Movie, contentDescription = "Trailer", tint = Color.White)
}

private val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White)
}

private val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = null, tint = Color.White)
}
