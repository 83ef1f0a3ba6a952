package com.norvito.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start command (see README): runs the app as a user starts it, in its host. Starts the stub
 * server, points the app at it, launches MainActivity on Robolectric, lets the splash and the
 * launch brand pass, and prints what the screen shows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val origin = StubServer.start().also { org.robolectric.shadows.ShadowLog.stream = System.out }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.passBrand()
        println("Norvito is running against the stub server at $origin. The screen shows:")
        printNode(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val descriptions = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val line = listOfNotNull(texts, descriptions?.let { "[$it]" }).joinToString(" ")
        if (line.isNotBlank()) println("$indent$line")
        node.children.forEach { printNode(it, if (line.isNotBlank()) "$indent  " else indent) }
    }
}
