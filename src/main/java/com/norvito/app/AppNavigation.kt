/*
 * Builds the app's single navigation graph inside a Scaffold whose bottom bar appears only on the
 * top-level tab routes. The current route, read from the back stack as Compose state, decides both
 * whether the bar shows and which tab is highlighted. A remembered searchOpen flag is shared
 * between the bar and the home screen's search panel. Screens get callbacks that build route
 * strings such as details/{type}/{id}, and each destination with arguments parses those strings
 * back with fallbacks. Continue-watching items first try to restore the player and open the
 * details route when that fails.
 */
package com.norvito.app

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.library.LibraryScreen
import com.norvito.app.navigation.BottomBar
import com.norvito.app.settings.SettingsScreen
import com.norvito.app.settings.about.AboutScreen
import com.norvito.app.settings.addons.AddonsScreen
import com.norvito.app.settings.appearance.AppearanceScreen
import com.norvito.app.settings.debrid.DebridScreen
import com.norvito.app.settings.integrations.IntegrationsScreen
import com.norvito.app.settings.legal.LegalScreen
import com.norvito.app.settings.notifications.NotificationsScreen
import com.norvito.app.settings.playback.PlaybackScreen
import com.norvito.app.settings.premium.PremiumSourcesScreen
import com.norvito.app.settings.profile.ProfileScreen
import com.norvito.app.settings.storage.StorageScreen
import com.norvito.app.settings.updates.UpdateScreen
import com.norvito.app.ui.source.AutoPlayScreen
import com.norvito.app.ui.source.SourceScreen
import kotlinx.coroutines.launch

/**
 * Takes no parameters; all navigation state is created and remembered inside it, so each
 * composition of it owns its own back stack.
 */
@Composable
fun AppNavigation() {

    // Remembered so the same controller, and its back stack, survives recomposition; every route
    // and callback below acts on it.
    val navController = rememberNavController()
    // Tied to this composable's lifetime rather than to one destination, so a continue-watching
    // coroutine started on home or library can still navigate after it finishes.
    val scope = rememberCoroutineScope()

    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the graph has an entry the route is null, so it counts as home and the bar shows. For
    // routes with arguments this is the pattern, e.g. details/{type}/{id}, not the filled-in path.
    val currentRoute =
        backStackEntry?.destination?.route ?: "home"

    // Kept here rather than in the home destination, so it survives tab switches; only the bar's
    // click handlers and onDismissSearch change it.
    var searchOpen by remember {
        mutableStateOf(false)
    }

    // Details, source, autoplay, player and every settings sub-route hide the bar, because their
    // route strings match none of these values.
    val showBottomBar =
        currentRoute == "home" ||
                currentRoute == "search" ||
                currentRoute == "library" ||
                currentRoute == "settings"

    Scaffold(

        bottomBar = {

            if (showBottomBar) {

                // Every tab handler sets searchOpen first. Home pops everything above the home
                // entry, and inclusive = false keeps home itself, so a stack of home, details,
                // source becomes just home.
                BottomBar(

                    currentRoute = currentRoute,

                    searchSelected = searchOpen,

                    onHomeClick = {
                        searchOpen = false

                        navController.popBackStack(
                            "home",
                            inclusive = false
                        )
                    },

                    onSearchClick = {
                        searchOpen = true

                        if (currentRoute != "home") {
                            // popBackStack returns false when no home entry is on the stack. On
                            // home itself nothing is popped and only the flag changes, which opens
                            // the panel in place.
                            val returnedToHome =
                                navController.popBackStack(
                                    "home",
                                    inclusive = false
                                )

                            if (!returnedToHome) {
                                // Pushes home only when the pop failed; launchSingleTop prevents a
                                // second home entry if one is already on top.
                                navController.navigate("home") {
                                    launchSingleTop = true
                                }
                            }
                        }
                    },

                    onLibraryClick = {
                        searchOpen = false

                        if (currentRoute != "library") {
                            // The guard stops a second "library" entry being pushed while it is
                            // already on top; popUpTo drops the other tab, so Back leads home.
                            navController.navigate("library") { popUpTo("home") }
                        }
                    },

                    onSettingsClick = {
                        searchOpen = false

                        if (currentRoute != "settings") {
                            // The guard stops a second "settings" entry being pushed while it is
                            // already on top; popUpTo drops the other tab, so Back leads home.
                            navController.navigate("settings") { popUpTo("home") }
                        }
                    }
                )
            }
        },

        containerColor = Color.Black,

        // The padding then holds the bottom bar alone; each screen keeps its own system bar insets.
        contentWindowInsets = WindowInsets(0, 0, 0, 0)

    ) { innerPadding ->

        Box(

            // Content ends above the bottom bar, and the insets it covers count as used below it.
            modifier = Modifier.fillMaxSize().padding(innerPadding).consumeWindowInsets(innerPadding)

        ) {

            // Sits inside the padded Box, so every destination is laid out above the bottom bar
            // whenever the bar shows.
            NavHost(

                navController = navController,

                startDestination = "home",

                modifier = Modifier

            ) {

                composable("home") {

                    // The search panel is drawn by the home screen and driven by searchOpen,
                    // which the bottom bar sets and the dismiss callback clears.
                    HomeScreen(

                        onOpenDetails = { id, type ->

                            Log.d(
                                "DEBFLIX",
                                "Navigate requested -> details/$type/$id"
                            )

                            navController.navigate(
                                "details/$type/$id"
                            )
                        },

                        onContinueWatching = { item ->
                            scope.launch {
                                // A true result means player state was restored, so the player
                                // route, which takes no arguments, can be opened directly.
                                val restored = ContinueWatchingStore.restorePlayerWithFreshMetadata(item)
                                if (restored) {
                                    navController.navigate("player")
                                } else {
                                    // On failure the item's own mediaType and tmdbId rebuild a
                                    // details path, so tv and 42 give details/tv/42.
                                    navController.navigate("details/${item.mediaType}/${item.tmdbId}")
                                }
                            }
                        },

                        showSearch = searchOpen,

                        onDismissSearch = {
                            searchOpen = false
                        }
                    )
                }

                // Route arguments declared without navArgument are strings, so each is read with
                // getString and converted here. A missing or non-numeric id becomes 0, and a
                // missing type becomes movie.
                composable(
                    "details/{type}/{id}"
                ) { backStackEntry ->

                    val id =
                        backStackEntry.arguments
                            ?.getString("id")
                            ?.toIntOrNull() ?: 0

                    val type =
                        backStackEntry.arguments
                            ?.getString("type")
                            ?: "movie"

                    // onOpenSource and onAutoPlay build the same four-segment path. For example,
                    // tv, 42, season 1 and episode 3 give source/tv/42/1/3 or autoplay/tv/42/1/3,
                    // and all four segments must be present for the pattern to match.
                    MovieDetailsScreen(

                        movieId = id,

                        type = type,

                        onOpenSource = { mediaType, tmdbId, seasonNum, episodeNum ->

                            navController.navigate(
                                "source/$mediaType/$tmdbId/$seasonNum/$episodeNum"
                            )
                        },
                        
                        onAutoPlay = { mediaType, tmdbId, seasonNum, episodeNum ->
                            navController.navigate(
                                "autoplay/$mediaType/$tmdbId/$seasonNum/$episodeNum"
                            )
                        }
                    )
                }
                
                // Parses the same four arguments as the source route, and each numeric one falls
                // back to 0 when it is absent or cannot be parsed.
                composable(
                    "autoplay/{type}/{id}/{season}/{episode}"
                ) { backStackEntry ->

                    val id =
                        backStackEntry.arguments
                            ?.getString("id")
                            ?.toIntOrNull() ?: 0

                    val type =
                        backStackEntry.arguments
                            ?.getString("type")
                            ?: "movie"
                            
                    val season =
                        backStackEntry.arguments
                            ?.getString("season")
                            ?.toIntOrNull() ?: 0
                            
                    val episode =
                        backStackEntry.arguments
                            ?.getString("episode")
                            ?.toIntOrNull() ?: 0

                    AutoPlayScreen(
                        tmdbId = id,
                        type = type,
                        season = season,
                        episode = episode,
                        onPlay = {
                            navController.navigate("player") {
                                // popUpTo matches the autoplay destination by its route pattern,
                                // and inclusive removes it as well. Back from the player then
                                // returns to details instead of reopening the autoplay screen.
                                popUpTo("autoplay/{type}/{id}/{season}/{episode}") { inclusive = true }
                            }
                        }
                    )
                }

                composable(
                    "source/{type}/{id}/{season}/{episode}"
                ) { backStackEntry ->

                    val id =
                        backStackEntry.arguments
                            ?.getString("id")
                            ?.toIntOrNull() ?: 0

                    val type =
                        backStackEntry.arguments
                            ?.getString("type")
                            ?: "movie"
                            
                    val season =
                        backStackEntry.arguments
                            ?.getString("season")
                            ?.toIntOrNull() ?: 0
                            
                    val episode =
                        backStackEntry.arguments
                            ?.getString("episode")
                            ?.toIntOrNull() ?: 0

                    // SourceScreen receives the controller itself and navigates on its own, unlike
                    // the callback-based screens above.
                    SourceScreen(
                        navController = navController,
                        tmdbId = id,
                        type = type,
                        season = season,
                        episode = episode
                    )
                }

                // No arguments are passed, so the player is reached only after a successful
                // restore or from AutoPlayScreen's onPlay.
                composable("player", content = AppNavigationSingletons.playerScreenLambda)

                composable("library") {
                    // Uses the same restore-or-details flow as home. It is launched in the shared
                    // scope, so it completes even if the library destination leaves composition
                    // first.
                    LibraryScreen(
                        onOpenDetails = { tmdbId, mediaType ->
                            navController.navigate("details/$mediaType/$tmdbId")
                        },
                        onContinueWatching = { item ->
                            scope.launch {
                                val restored = ContinueWatchingStore.restorePlayerWithFreshMetadata(item)
                                if (restored) {
                                    navController.navigate("player")
                                } else {
                                    navController.navigate("details/${item.mediaType}/${item.tmdbId}")
                                }
                            }
                        }
                    )
                }

                composable("settings") {
                    // Gets the controller directly; the named sub-routes it can open are added by
                    // settingsDestinations.
                    SettingsScreen(navController = navController)
                }
                
                // The settings sub-routes are registered last, in the same graph, so
                // SettingsScreen can navigate to them by name.
                settingsDestinations(navController)
            }
        }
    }
}

/**
 * Settings sub-screens, registered at the end of the graph; each goes back
 * through popBackStack.
 */
private fun androidx.navigation.NavGraphBuilder.settingsDestinations(navController: NavHostController) { composable("profile") { ProfileScreen(onBack = { navController.popBackStack() }, onOpenIntegrations = { navController.navigate("integrations") }, onOpenDebrid = { navController.navigate("debrid") }) }
        // Each sub-screen's back callback pops one entry, returning to whichever screen pushed it.
        composable("updates") { UpdateScreen(onBackClick = { navController.popBackStack() }) }
        // Also opened by the profile screen's onOpenDebrid, and in that case popBackStack lands on
        // profile.
        composable("debrid") { DebridScreen(onBackClick = { navController.popBackStack() }) }
        composable("addons") { AddonsScreen(onBackClick = { navController.popBackStack() }) }
        composable("playback") { PlaybackScreen(onBack = { navController.popBackStack() }) }
        composable("appearance") { AppearanceScreen(onBackClick = { navController.popBackStack() }) }
        composable("notifications") { NotificationsScreen(onBackClick = { navController.popBackStack() }) }
        // Reachable from profile through onOpenIntegrations as well, so Back returns to profile in
        // that case.
        composable("integrations") { IntegrationsScreen(onBackClick = { navController.popBackStack() }) }
        composable("storage") { StorageScreen(onBackClick = { navController.popBackStack() }) }
        composable("about") { AboutScreen(onBackClick = { navController.popBackStack() }) }
        composable("legal") { LegalScreen(onBackClick = { navController.popBackStack() }) }

        // Settings Superadmin & Developer
        composable("user_management", content = AppNavigationSingletons.userManagementLambda)
        // Unlike the neighbouring routes, which take their content from AppNavigationSingletons,
        // this one builds its screen inline with a popBackStack back callback.
        composable("premium_sources") { PremiumSourcesScreen(onBackClick = { navController.popBackStack() }) }
        // Content comes from a property of AppNavigationSingletons, so the back behaviour of this
        // route and the next two is not set in this graph builder.
        composable("addon_manager", content = AppNavigationSingletons.addonManagerLambda)
        composable("analytics", content = AppNavigationSingletons.analyticsLambda)
        composable("developer", content = AppNavigationSingletons.developerLambda)
}
