/*
 * Holds the search overlay's icons, placeholder text and list section headers as composable
 * lambdas stored in object properties. Each lambda is created once, when the object is first used,
 * and the same instance is handed to every caller.
 */
package com.norvito.app.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the search overlay.
object SearchOverlaySingletons {

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The tint is fixed to white whatever the current theme is.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search movies, TV & people")
    }

    /**
     * The LazyItemScope receiver means this lambda can only run inside a lazy list item's content.
     */
    internal val recentSearchesTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Recent Searches",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Uses the same styling as recentSearchesTitle but is defined separately, so a change to one
     * does not affect the other.
     */
    internal val searchResultsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Search Results",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

}
