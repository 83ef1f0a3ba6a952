/*
 * Builds the settings screen as one scrolling list: a heading card, a personalization section of
 * fixed menu entries, an infrastructure section shown only when isAdmin is true, and a support
 * heading. Each entry is a SettingsMenu. Its title, subtitle and icon go to SettingsItem, and its
 * route string is handed to the NavHostController when the row is tapped. Entry order in the lists
 * is the order on screen, and for regular entries it also sets the accent color. SettingsHero is
 * private and used only by this screen.
 */
package com.norvito.app.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsItem
import com.norvito.app.settings.model.SettingsMenu
import com.norvito.app.settings.ui.SettingsColors
import com.norvito.app.settings.ui.SettingsIcons

/**
 * Tapping a row calls navController.navigate with the entry's route, so each route string must
 * match a destination in the graph the controller was set up with, since Navigation throws for a
 * route it cannot find.
 */
@Composable
fun SettingsScreen(navController: NavHostController, isAdmin: Boolean = false) {
    // remember with no keys builds this list once and keeps it across recompositions, so the
    // entries stay fixed while the screen is in composition.
    val categories = remember {
        listOf(
            SettingsMenu("Profile", "Watch history and sync status", SettingsIcons.Profile, "profile"),
            SettingsMenu("App Updates", "Check for and install new Debflix builds", SettingsIcons.About, "updates"),
            SettingsMenu("Debrid", "Manage your Debrid accounts", SettingsIcons.Debrid, "debrid"),
            SettingsMenu("Addons", "Install and manage Stremio addons", Icons.Filled.Extension, "addons"),
            SettingsMenu("Premium Sources", "Access code for Premium sources", Icons.Filled.Lock, "premium_sources"),
            SettingsMenu("Playback", "Player and streaming preferences", SettingsIcons.Playback, "playback"),
            SettingsMenu("Appearance", "Home layout and poster style", SettingsIcons.Appearance, "appearance"),
            SettingsMenu("Notifications", "New episodes and source alerts", SettingsIcons.Notifications, "notifications"),
            SettingsMenu("Integrations", "Connect and manage Trakt", SettingsIcons.Integrations, "integrations"),
            SettingsMenu("Storage", "Cache and local storage", SettingsIcons.Storage, "storage"),
            SettingsMenu("About", "Version, developer and libraries", SettingsIcons.About, "about"),
            SettingsMenu("Legal", "Privacy policy and licenses", SettingsIcons.Legal, "legal")
        )
    }
    // These entries pass true as a fifth SettingsMenu argument, which the regular entries leave
    // out, and this list is read only when isAdmin is true.
    val adminCategories = remember {
        listOf(
            SettingsMenu("User Management", "Manage user accounts", Icons.Filled.Group, "user_management", true),
            SettingsMenu("Addon Manager", "Global addon configuration", Icons.Filled.Extension, "addon_manager", true),
            SettingsMenu("Analytics", "Users and usage statistics", Icons.Filled.Analytics, "analytics", true),
            SettingsMenu("Developer", "Diagnostics and tools", Icons.Filled.AdminPanelSettings, "developer", true)
        )
    }

    // Accent colors cycled through the regular settings entries
    val cardColors = listOf(
        Color(0xFFEF4444),
        Color(0xFF38BDF8),
        Color(0xFFA78BFA),
        Color(0xFFFBBF24),
        Color(0xFF34D399),
        Color(0xFFF472B6),
        Color(0xFF60A5FA),
        Color(0xFF22D3EE),
        Color(0xFFFB923C),
        Color(0xFF818CF8),
        Color(0xFF94A3B8)
    )

    // The list takes the system bar insets itself through statusBarsPadding and
    // navigationBarsPadding. contentPadding then adds 20 dp side margins, 12 dp above and 32 dp
    // below, and spacedBy puts 10 dp between every item, including the hero and the headings.
    Scaffold(containerColor = SettingsColors.Background) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsColors.Background)
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { SettingsHero() }
            
            item { SectionTitle("PERSONALIZATION") }

            // Each entry takes its accent by position, wrapping with the modulo so the index never
            // leaves the palette. The twelve entries use colors 0 to 10, and the twelfth (index 11)
            // wraps back to color 0.
            items(categories.size) { index ->
                val category = categories[index]
                // No key is given, so rows are identified by position, and reordering categories
                // shifts both their accent colors and their item identity.
                SettingsItem(
                    title = category.title,
                    subtitle = category.subtitle,
                    icon = category.icon,
                    color = cardColors[index % cardColors.size],
                    onClick = { navController.navigate(category.route) }
                )
            }

            // With isAdmin false, neither this heading nor any admin row is emitted, and a change
            // of isAdmin reshapes the list on the next recomposition.
            if (isAdmin) {
                item { SectionTitle("INFRASTRUCTURE") }
                // Admin rows all share the fixed red 0xFFEF4444, which is also palette color 0, so
                // User Management gets the same accent as the Profile row.
                items(adminCategories.size) { index ->
                    val category = adminCategories[index]
                    SettingsItem(
                        title = category.title,
                        subtitle = category.subtitle,
                        icon = category.icon,
                        color = Color(0xFFEF4444),
                        onClick = { navController.navigate(category.route) }
                    )
                }
            }
            
            item { SectionTitle("SUPPORT") }
        }
    }
}

/**
 * Draws a transparent card with 28 dp corners and a 1 dp white outline at 10 percent alpha,
 * letting the screen background show through behind the heading.
 */
@Composable
private fun SettingsHero() {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 8.dp),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        ),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
    ) {
        // CenterVertically lines up the 28 dp icon with the vertical middle of the headline text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services skip the icon and announce
            // only the Settings text beside it.
            Icon(
                imageVector = SettingsIcons.Profile,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.9f),
                modifier = Modifier.size(28.dp)
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Settings",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}
