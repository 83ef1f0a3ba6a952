/*
 * Defines the fixed set of bottom-bar destinations, each pairing a route string, a display title
 * and a Material icon.
 */
package com.norvito.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

sealed class BottomDestination(val route: String, val title: String, val icon: ImageVector) {
    data object Home : BottomDestination("home", "Home", Icons.Default.Home)
    data object Search : BottomDestination("search", "Search", Icons.Default.Search)
    data object Library : BottomDestination("library", "Library", Icons.Default.LibraryBooks)
    data object Settings : BottomDestination("settings", "Settings", Icons.Default.Settings)

    companion object {
        /**
         * The tabs are listed in the same order as BottomBar places its items.
         */
        val bottomTabs = listOf(Home, Search, Library, Settings)
    }
}
