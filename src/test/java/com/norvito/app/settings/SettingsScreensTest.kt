/*
 * Drives the running app from its launch brand into the Settings tab and walks its sub-screens.
 * Each test checks that a screen shows its content and that a tap or an entry lands in the
 * screen's SharedPreferences file or store. Every test first calls open, which passes the brand
 * and taps the Settings icon. Later steps on the same menu use openEntry, since the app is already
 * on Settings. Persisted values are read straight from the named preference files, so a test fails
 * if a screen shows a change without storing it.
 */
package com.norvito.app.settings

import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.BuildConfig
import com.norvito.app.MainActivity
import com.norvito.app.library.ContinueWatchingStore
import com.norvito.app.passBrand
import com.norvito.app.player.PlayerManager
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import com.norvito.app.stubs.StubServer
import com.norvito.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings screens that work on this device alone, each reached from the app's Settings tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    /**
     * Kotlin runs this block before the rule property below is initialised, so the stub server is
     * up before the rule launches MainActivity.
     */
    init {
        StubServer.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is read from the activity on each access, so it only works once the rule has launched
     * the activity.
     */
    private val context: Context get() = rule.activity.applicationContext

    /**
     * These are the files the screens write to, so the tests can check a stored value without
     * going through the UI.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * This assumes one scrollable node on screen; onNode fails if there are none or several.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Passes the launch brand, opens the Settings tab and there the menu entry [title]. */
    private fun open(title: String) {
        rule.passBrand()
        rule.onNodeWithContentDescription("Settings").performClick()
        openEntry(title)
    }

    private fun openEntry(title: String) {
        scrollTo(title)
        // A tap on the entry, even one scrolled in from below, reaches it above the bottom bar.
        rule.onNodeWithText(title).performClick()
        // This lets the newly opened screen compose before the next lookup searches for its text.
        rule.waitForIdle()
    }

    @Test
    fun menuOpensEachSubScreen() {
        // Each pair is a menu title and a text that only its sub-screen shows, so finding that
        // text proves the right screen opened.
        val entries = listOf(
            "Profile" to "Unlock Premium", "App Updates" to "Check for Updates", "Debrid" to "Save Key",
            "Addons" to "Install Addon", "Premium Sources" to "Save Code", "Playback" to "Default player",
            "Appearance" to "Compact rows", "Notifications" to "Source alerts", "Integrations" to "Connect Trakt",
            "Storage" to "Clear Continue Watching", "About" to "About NorviTo", "Legal" to "Legal & Compliance"
        )
        // Only the first entry goes through the Settings tab; each later one is opened from the
        // menu that Back returns to.
        open(entries.first().first)
        entries.forEachIndexed { index, (title, shown) ->
            if (index > 0) openEntry(title)
            rule.waitForText(shown)
            // Back returns to the Settings menu, where openEntry can scroll to the next title.
            rule.onNodeWithContentDescription("Back").performClick()
        }
    }

    @Test
    fun debridKeySavedReadsBackAsSaved() {
        open("Debrid")
        // The spaces around the key are deliberate: the check below expects the stored value
        // trimmed to "rd-key".
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" rd-key ")
        rule.onAllNodesWithText("Save Key")[0].performClick()
        assertEquals("rd-key", prefs("norvito_debrid").getString("real_debrid", null))
        rule.onNodeWithContentDescription("Back").performClick()
        openEntry("Debrid")
        // The screen is reopened, so this status comes from the stored key and not from the state
        // of the earlier visit.
        rule.onNodeWithText("Saved & Active").assertExists()
    }

    @Test
    fun addonsInstallRefuseRemoveAndPickBundle() {
        open("Addons")
        val field = rule.onNode(hasSetTextAction())
        // An ftp scheme is refused with a toast, and no installed-addons section appears.
        field.performTextInput("ftp://addon.example/manifest.json")
        rule.onNodeWithText("Install Addon").performClick()
        assertEquals("Please enter a valid HTTP/HTTPS manifest URL", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("CUSTOM INSTALLED ADDONS").assertDoesNotExist()

        // The field still holds the refused URL, so it is cleared before the https one is typed.
        field.performTextClearance()
        field.performTextInput("https://addon.example/manifest.json")
        rule.onNodeWithText("Install Addon").performClick()
        rule.onNodeWithText("Custom Addon 1").assertExists()
        assertTrue(prefs("norvito_addons").getString("custom_addons_json", "")!!.contains("addon.example"))

        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Custom Addon 1").assertDoesNotExist()
        // Removing the only custom addon leaves an empty JSON array stored, not a missing key.
        assertEquals("[]", prefs("norvito_addons").getString("custom_addons_json", null))

        scrollTo("MediaFusion")
        // After scrolling to MediaFusion, the first "Install & Use Addon" button is the one
        // tapped, and its manifest URL becomes the selected one.
        rule.onAllNodesWithText("Install & Use Addon")[0].performClick()
        assertEquals(
            "https://mediafusion.elfhosted.com/manifest.json",
            prefs("norvito_addons").getString("selected_aio_manifest_url", null)
        )
    }

    @Test
    fun playbackChangesReadBackFromStore() {
        open("Playback")
        // A tap on each row changes its value: the player moves to "External" and the aspect to
        // "FILL", both read back from the store.
        rule.onNodeWithText("Default player").performClick()
        scrollTo("Default aspect")
        rule.onNodeWithText("Default aspect").performClick()
        assertEquals("External", PlaybackPreferencesStore.defaultPlayer(context))
        assertEquals("FILL", PlaybackPreferencesStore.defaultAspect(context))
    }

    @Test
    fun appearanceSwitchPersists() {
        open("Appearance")
        rule.onNodeWithText("Compact rows").performClick()
        // The text and the switch are matched as one toggleable node, so this checks the switch
        // itself turned on.
        rule.onNode(hasText("Compact rows") and isToggleable()).assertIsOn()
        assertTrue(prefs("norvito_appearance").getBoolean("compact_rows", false))
    }

    @Test
    fun notificationsSwitchPersists() {
        open("Notifications")
        rule.onNodeWithText("Source alerts").performClick()
        rule.onNode(hasText("Source alerts") and isToggleable()).assertIsOn()
        assertTrue(prefs("norvito_notifications").getBoolean("source_alerts", false))
    }

    @Test
    fun storageClearEmptiesContinueWatching() {
        // The save call takes no title id of its own, so the id is set on PlayerManager first; one
        // saved item should then show as "Resume items: 1".
        PlayerManager.tmdbId = 7
        ContinueWatchingStore.save(context, positionMs = 60_000L, durationMs = 600_000L)
        open("Storage")
        rule.onNodeWithText("Resume items: 1").assertExists()
        rule.onNodeWithText("Clear Continue Watching").performClick()
        rule.onNodeWithText("Resume items: 0").assertExists()
        assertTrue(ContinueWatchingStore.load(context).isEmpty())
    }

    @Test
    fun aboutShowsBuildVersion() {
        open("About")
        // The version text comes from BuildConfig, so the check follows whatever version the build
        // sets.
        rule.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
    }

    @Test
    fun legalShowsItsSections() {
        open("Legal")
        // Each section title is scrolled into view before the check, since the Legal page runs
        // past the screen height.
        listOf("Data Collection", "Open Source", "DMCA & Copyright Compliance", "Third-Party Metadata Services")
            .forEach { scrollTo(it); rule.onNodeWithText(it).assertExists() }
    }
}
