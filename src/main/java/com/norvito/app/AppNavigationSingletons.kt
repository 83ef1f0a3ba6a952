/*
 * Supplies composable destination content for the nav graph. One lambda chooses a player screen
 * from the stream currently held by PlayerManager. The others show a placeholder settings screen
 * with a fixed title.
 */
package com.norvito.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norvito.app.player.ExoPlayerScreen
import com.norvito.app.player.PlayerManager
import com.norvito.app.player.PlayerScreen
import com.norvito.app.settings.SettingsPlaceholderScreen

/**
 * Composable destinations for the nav graph, used as NavGraphBuilder.composable content.
 */
internal object AppNavigationSingletons {
    // Streams from "premium source 1" play in ExoPlayer; all others use the mpv player.
    val playerScreenLambda: @Composable
        /**
         * Addon, source and title are joined with spaces and searched case-insensitively, so a
         * match in any of them counts. "Premium Source 1" matches, while "premium source 12" does
         * not, because the lookahead forbids another digit after the 1. A null stream yields only
         * blanks and falls through to PlayerScreen.
         */
        AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            val stream = PlayerManager.currentStream
            val text = "${stream?.addon ?: ""} ${stream?.source ?: ""} ${stream?.title ?: ""}"
            val isPremiumSource1 = Regex("(?i)premium source\\s+1(?![0-9])").containsMatchIn(text)
            if (isPremiumSource1) {
                ExoPlayerScreen()
            } else {
                PlayerScreen()
            }
        }

    /**
     * These destinations ignore the back-stack entry and differ only in the title passed to the
     * placeholder.
     */
    val userManagementLambda: @Composable
        AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            SettingsPlaceholderScreen(title = "User Management")
        }

    val addonManagerLambda: @Composable
        AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            SettingsPlaceholderScreen(title = "Addon Manager")
        }

    val analyticsLambda: @Composable
        AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            SettingsPlaceholderScreen(title = "Analytics")
        }

    val developerLambda: @Composable
        AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            SettingsPlaceholderScreen(title = "Developer")
        }
}
