/*
 * Draws a floating bottom navigation bar with four icon buttons: Home, Search, Library and
 * Settings. BottomBar decides which items are selected and passes each caller callback unchanged
 * to a BottomBarItem. Home, Library and Settings are selected when currentRoute equals their
 * route, while Search follows its own flag. Each item animates its tint and size whenever its
 * selected state changes.
 */
package com.norvito.app.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

@Composable
fun BottomBar(
    currentRoute: String,
    searchSelected: Boolean,
    onHomeClick: () -> Unit,
    onSearchClick: () -> Unit,
    onLibraryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The transparent, zero-elevation surface only positions the bar: the navigation-bar insets
    // keep it above the system gesture or button area, then the 22dp side padding keeps it away
    // from the screen edges.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 22.dp, vertical = 4.dp),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // The 26dp rounded clip with 12% black behind it forms the pill shape, and SpaceEvenly
        // spreads the four 42dp items across the remaining width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Color.Black.copy(alpha = 0.12f))
                .padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BottomBarItem(
                destination = BottomDestination.Home,
                selected = currentRoute == BottomDestination.Home.route,
                onClick = onHomeClick
            )
            // Search ignores currentRoute, so with currentRoute "home" and searchSelected true,
            // both Home and Search are highlighted.
            BottomBarItem(
                destination = BottomDestination.Search,
                selected = searchSelected,
                onClick = onSearchClick
            )
            BottomBarItem(
                destination = BottomDestination.Library,
                selected = currentRoute == BottomDestination.Library.route,
                onClick = onLibraryClick
            )
            BottomBarItem(
                destination = BottomDestination.Settings,
                selected = currentRoute == BottomDestination.Settings.route,
                onClick = onSettingsClick
            )
        }
    }
}

@Composable
private fun BottomBarItem(
    destination: BottomDestination,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each change of selected animates the tint between the theme's primary color and white rather
    // than switching it at once.
    val color = animateColorAsState(
        if (selected) MaterialTheme.colorScheme.primary else Color.White,
        label = ""
    )
    // The scale modifier changes only how the icon is drawn, not its layout size, so a selected
    // icon grows by 18% inside its fixed 42dp box.
    val scale = animateFloatAsState(if (selected) 1.18f else 1.0f, label = "")
    // Clipping to a circle before clickable keeps the touch ripple round and inside the 42dp
    // target.
    val modifier = Modifier
        .size(42.dp)
        .clip(CircleShape)
        .clickable { onClick() }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = destination.icon,
            contentDescription = destination.title,
            modifier = Modifier
                .scale(scale.value)
                .graphicsLayer { alpha = if (selected) 1.0f else 0.85f },
            tint = color.value
        )
    }
}
