/*
 * Hosts single settings screens in a bare activity and checks what they send to and get back from
 * the stub server. Each test starts the server and clears its request log, so requests() holds
 * only that test's calls. Background replies finish on the main thread, so waits either drain the
 * Robolectric main looper or poll the Compose tree with a 15-second limit. Results are checked
 * three ways: by toasts and dialogs, by the recorded request bodies and paths, and by the stores
 * the screens write to.
 */
package com.norvito.app.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.integrations.TraktManager
import com.norvito.app.settings.integrations.IntegrationsScreen
import com.norvito.app.settings.premium.PremiumAccessStore
import com.norvito.app.settings.premium.PremiumSourcesScreen
import com.norvito.app.settings.profile.ProfileScreen
import com.norvito.app.settings.updates.UpdateScreen
import com.norvito.app.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings screens that talk to the services, run against the stub server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsServiceTest {
    /**
     * With a plain ComponentActivity, each test puts one screen in place through setContent, with
     * no app navigation around it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = rule.activity.applicationContext

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.clearRequests()
    }

    /**
     * This polls the semantics tree until any node with exactly this text exists, failing after 15
     * seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Runs what background work posted to the main thread, then tests [done]. */
    private fun waitOnMain(done: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * This walks a View tree depth first and collects each TextView's text. It is used for the
     * AlertDialog below, whose content is Views rather than Compose nodes.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun profileUnlockIsRefusedAndLinksOpenIntegrationsAndDebrid() {
        val opened = mutableListOf<String>()
        // The link callbacks record their order, so the test can check which link each tap opened.
        rule.setContent {
            ProfileScreen(onBack = {}, onOpenIntegrations = { opened += "integrations" }, onOpenDebrid = { opened += "debrid" })
        }
        // The first text field takes the access code and the second takes the email; both must
        // reach the validate request body.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("NOT-A-CODE")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("viewer@example.com")
        rule.onNodeWithText("Unlock Premium").performClick()
        waitOnMain { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("This access code is not valid.", ShadowToast.getTextOfLatestToast())
        // single also checks that the button sent exactly one validate request.
        val request = StubServer.requests().single { it.path == "/api/premium/validate" }
        assertTrue(request.body.contains("NOT-A-CODE") && request.body.contains("viewer@example.com"))
        assertFalse(PremiumAccessStore.isUnlocked(context))
        rule.onNodeWithText("Premium locked").assertExists()

        rule.onNodeWithText("Integrations").performClick()
        rule.onNodeWithText("Debrid").performClick()
        assertEquals(listOf("integrations", "debrid"), opened)
    }

    @Test
    fun manualUpdateCheckShowsNewerVersion() {
        rule.setContent { UpdateScreen(onBackClick = {}) }
        rule.onNodeWithText("Check for Updates").performClick()
        // The update result appears as an AlertDialog, so the test waits on Robolectric's latest
        // dialog rather than on a Compose node.
        waitOnMain { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The version is compared after trimming, so padding around the label text does not
        // matter.
        assertTrue(texts(dialog.window!!.decorView).any { it.trim() == "v2.3.0" })
    }

    @Test
    fun traktConnectShowsUserCodeThenConnectsAndDisconnects() {
        // As on a TV, no app here opens the verification link; the code shows all the same.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.setContent { IntegrationsScreen(onBackClick = {}) }
        rule.onNodeWithText("Connect Trakt").performClick()
        waitForText("Enter this code on Trakt")
        // The code on screen must equal the user code of the stored pending device code.
        rule.onNodeWithText(TraktManager.pendingDeviceCode(context)!!.userCode).assertExists()

        // The stub approves a code on its second poll.
        while (rule.onAllNodesWithText("I authorized it — check now").fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("I authorized it — check now").performClick()
            // Each check is allowed to finish before the loop decides whether the check button is
            // still there and another poll is needed.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Checking authorization…").fetchSemanticsNodes().isEmpty() }
        }
        rule.onNodeWithText("Connected as", substring = true).assertExists()
        assertTrue(TraktManager.isConnected(context))

        rule.onNodeWithText("Disconnect Trakt").performClick()
        // After disconnecting, the connect button returns and the manager no longer reports a
        // connection.
        rule.onNodeWithText("Connect Trakt").assertExists()
        assertFalse(TraktManager.isConnected(context))
    }

    /** A refused code leaves Premium Sources locked, with no "Lock Premium", and the code kept. */
    @Test
    fun premiumCodeIsRefusedAndSourcesStayLocked() {
        rule.setContent { PremiumSourcesScreen(onBackClick = {}) }
        rule.onNode(hasSetTextAction()).performTextInput("NOT-A-CODE")
        rule.onNodeWithText("Save Code").performClick()
        waitForText("This access code is not valid.")

        rule.onNodeWithText("Locked").assertExists()
        rule.onNodeWithText("Lock Premium").assertDoesNotExist()
        assertFalse(PremiumAccessStore.isUnlocked(context))
        assertEquals("NOT-A-CODE", PremiumAccessStore.savedCode(context))
    }
}
