/*
 * Renders a titled horizontal strip of movie posters: a heading above a lazily composed row that
 * turns each Movie into a PosterCard. Tapping a card passes that movie's id back to the caller
 * through onMovieClick.
 */
package com.norvito.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.network.Movie

@Composable
fun ContentRow(title: String, movies: List<Movie>, onMovieClick: (Int) -> Unit) {
    Text(
        text = title,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 20.dp, top = 28.dp, bottom = 16.dp)
    )
    // Content padding insets the first and last posters by 20dp, lining them up with the heading's
    // start padding, and the row still scrolls edge to edge.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by movie id keeps each card's remembered state with its movie when the list
        // changes; Compose requires these keys to be unique, so a repeated id in movies fails. The
        // single content type lets every item reuse any other item's composition.
        items(
            items = movies,
            key = { it.id },
            contentType = { "poster" }
        ) { movie ->
            PosterCard(movie = movie, onClick = { onMovieClick(movie.id) })
        }
    }
}
