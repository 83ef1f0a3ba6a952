package com.norvito.app.settings

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.BuildConfig
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.player.PlayerManager
import com.norvito.app.settings.about.AboutScreen
import com.norvito.app.settings.addons.AddonsScreen
import com.norvito.app.settings.appearance.AppearanceScreen
import com.norvito.app.settings.debrid.DebridScreen
import com.norvito.app.settings.legal.LegalScreen
import com.norvito.app.settings.notifications.NotificationsScreen
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import com.norvito.app.settings.playback.PlaybackScreen
import com.norvito.app.settings.storage.StorageScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings screens that work on this device alone, each composed directly. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = rule.activity.applicationContext

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun menuOpensEachSubScreen() {
        val entries = listOf(
            "Profile" to "profile", "App Updates" to "updates", "Debrid" to "debrid", "Addons" to "addons",
            "Premium Sources" to "premium_sources", "Playback" to "playback", "Appearance" to "appearance",
            "Notifications" to "notifications", "Integrations" to "integrations", "Storage" to "storage",
            "About" to "about", "Legal" to "legal"
        )
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "settings") {
                composable("settings") { SettingsScreen(nav) }
                entries.forEach { (_, route) -> composable(route) { Text("screen $route") } }
            }
        }
        entries.forEach { (title, route) ->
            scrollTo(title)
            rule.onNodeWithText(title).performClick()
            rule.onNodeWithText("screen $route").assertExists()
            rule.runOnUiThread { nav.popBackStack() }
        }
    }

    @Test
    fun debridKeySavedReadsBackAsSaved() {
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) DebridScreen(onBackClick = {}) }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" rd-key ")
        rule.onAllNodesWithText("Save Key")[0].performClick()
        assertEquals("rd-key", prefs("norvito_debrid").getString("real_debrid", null))
        shown = false
        rule.waitForIdle()
        shown = true
        rule.onNodeWithText("Saved & Active").assertExists()
    }

    @Test
    fun addonsInstallRefuseRemoveAndPickBundle() {
        rule.setContent { AddonsScreen(onBackClick = {}) }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("ftp://addon.example/manifest.json")
        rule.onNodeWithText("Install Addon").performClick()
        assertEquals("Please enter a valid HTTP/HTTPS manifest URL", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("CUSTOM INSTALLED ADDONS").assertDoesNotExist()

        field.performTextClearance()
        field.performTextInput("https://addon.example/manifest.json")
        rule.onNodeWithText("Install Addon").performClick()
        rule.onNodeWithText("Custom Addon 1").assertExists()
        assertTrue(prefs("norvito_addons").getString("custom_addons_json", "")!!.contains("addon.example"))

        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Custom Addon 1").assertDoesNotExist()
        assertEquals("[]", prefs("norvito_addons").getString("custom_addons_json", null))

        scrollTo("MediaFusion")
        rule.onAllNodesWithText("Install & Use Addon")[0].performClick()
        assertEquals(
            "https://mediafusion.elfhosted.com/manifest.json",
            prefs("norvito_addons").getString("selected_aio_manifest_url", null)
        )
    }

    @Test
    fun playbackChangesReadBackFromStore() {
        rule.setContent { PlaybackScreen(onBack = {}) }
        rule.onNodeWithText("Default player").performClick()
        scrollTo("Default aspect")
        rule.onNodeWithText("Default aspect").performClick()
        assertEquals("External", PlaybackPreferencesStore.defaultPlayer(context))
        assertEquals("FILL", PlaybackPreferencesStore.defaultAspect(context))
    }

    @Test
    fun appearanceSwitchPersists() {
        rule.setContent { AppearanceScreen(onBackClick = {}) }
        rule.onNodeWithText("Compact rows").performClick()
        rule.onNode(hasText("Compact rows") and isToggleable()).assertIsOn()
        assertTrue(prefs("norvito_appearance").getBoolean("compact_rows", false))
    }

    @Test
    fun notificationsSwitchPersists() {
        rule.setContent { NotificationsScreen(onBackClick = {}) }
        rule.onNodeWithText("Source alerts").performClick()
        rule.onNode(hasText("Source alerts") and isToggleable()).assertIsOn()
        assertTrue(prefs("norvito_notifications").getBoolean("source_alerts", false))
    }

    @Test
    fun storageClearEmptiesContinueWatching() {
        PlayerManager.tmdbId = 7
        ContinueWatchingStore.save(context, positionMs = 60_000L, durationMs = 600_000L)
        rule.setContent { StorageScreen(onBackClick = {}) }
        rule.onNodeWithText("Resume items: 1").assertExists()
        rule.onNodeWithText("Clear Continue Watching").performClick()
        rule.onNodeWithText("Resume items: 0").assertExists()
        assertTrue(ContinueWatchingStore.load(context).isEmpty())
    }

    @Test
    fun aboutShowsBuildVersion() {
        rule.setContent { AboutScreen(onBackClick = {}) }
        rule.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
    }

    @Test
    fun legalShowsItsSections() {
        rule.setContent { LegalScreen(onBackClick = {}) }
        listOf("Data Collection", "Open Source", "DMCA & Copyright Compliance", "Third-Party Metadata Services")
            .forEach { scrollTo(it); rule.onNodeWithText(it).assertExists() }
    }
}
