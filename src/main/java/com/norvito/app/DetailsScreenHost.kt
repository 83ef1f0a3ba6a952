/*
 * Shows the details view for one title. It gets a DetailsViewModel and collects the view model's
 * details, loading and error values as Compose state. It starts a load whenever movieId or type
 * changes. The content shows a spinner while loading, then red error text, then DetailsScreen once
 * details exist. A season chosen in DetailsScreen goes back to vm.loadSeason with the same type
 * and id.
 */
package com.norvito.app

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvito.app.ui.details.DetailsScreen
import com.norvito.app.viewmodel.DetailsViewModel

@Composable
fun MovieDetailsScreen(
    movieId: Int,
    type: String,
    onOpenSource: (String, Int, Int?, Int?) -> Unit,
    onAutoPlay: (String, Int, Int?, Int?) -> Unit
) {

    val vm: DetailsViewModel = viewModel()

    val details = vm.details.collectAsState().value
    val loading = vm.loading.collectAsState().value
    val error = vm.error.collectAsState().value

    // The keys make a recomposition with the same id and type skip the reload, while a new id or
    // type restarts the effect.
    LaunchedEffect(movieId, type) {
        Log.d("DEBFLIX", "Loading Details -> type=$type id=$movieId")
        vm.loadDetails(type, movieId)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ){

        // Branch order matters: while loading is true, the spinner hides any earlier error or
        // details. If no branch matches, only the black background shows.
        when {
            loading -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            error != null -> {
                Text(
                    text = error ?: "Unknown Error",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Red
                )
            }

            details != null -> {
                DetailsScreen(
                    details = details,
                    onOpenSource = onOpenSource,
                    onAutoPlay = onAutoPlay,
                    onSeasonSelected = { s ->
                        vm.loadSeason(type, movieId, s)
                    }
                )
            }
        }
    }
}
