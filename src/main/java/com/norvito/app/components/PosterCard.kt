/*
 * Shows one movie poster, loaded with Coil, cropped into a fixed 132 by 168 dp rounded card that
 * calls onClick when tapped. The image request is built once per movie id and poster path and
 * reused across recompositions.
 */
package com.norvito.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.norvito.app.network.Movie
import com.norvito.app.network.tmdbImageUrl

@Composable
fun PosterCard(movie: Movie, onClick: () -> Unit) {
    val context = LocalContext.current
    // The request is rebuilt only when the movie id or poster path changes, so recomposition with
    // the same movie reuses it.
    val imageRequest = remember(movie.id, movie.poster_path) {
        ImageRequest.Builder(context)
            .data(tmdbImageUrl(movie.poster_path, "w342"))
            .size(320, 400)
            .precision(Precision.INEXACT)
            .crossfade(false)
            .allowHardware(true)
            .memoryCacheKey("poster-${movie.id}")
            .diskCacheKey("poster-${movie.id}")
            .build()
    }

    // The dark background fills the card while the image is loading or if it fails to load.
    Box(
        modifier = Modifier
            .width(132.dp)
            .height(168.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF151515))
            .clickable { onClick() }
    ) {
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(132.dp)
                .height(168.dp)
        )
    }
}
