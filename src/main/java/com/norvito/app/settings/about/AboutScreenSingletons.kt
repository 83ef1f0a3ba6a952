/*
 * Holds the About screen's text as composable lambdas stored in an object, so each lambda is built
 * once and the same instance is reused on every composition. Each section has three parts: a title
 * item that calls SectionTitle, a content lambda that stacks Text calls, and an item lambda that
 * passes that content to SettingsCard. The item lambdas take a LazyItemScope receiver so they fit
 * a lazy list's item slot, but none of them use the scope. Nothing here fixes the order of the
 * sections on screen.
 */
package com.norvito.app.settings.about

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard

/** Shared composable lambdas for the items and cards of the About screen list. */
internal object AboutScreenSingletons {
    /**
     * A white bold 24.sp name comes first, then gray lines. Only the long description sets a 20.sp
     * line height, which keeps its wrapped lines evenly spaced.
     */
    val appTitleContent: @Composable () -> Unit = {
        Text(
            text = "NorviTo",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Android version 2.2.4-beta (80)",
            color = Color.Gray,
        )
        Text(
            text =
                "Personal media management tool, metadata discovery catalog, source comparison engine, native player interface, local resume history, and Debrid/Addon integration manager.",
            color = Color.Gray,
            lineHeight = 20.sp,
        )
    }

    /**
     * Wraps the title block in a card. It reads appTitleContent only when it is invoked, so the
     * order of the declarations does not affect it.
     */
    val appTitleItem: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = appTitleContent)
    }

    /**
     * A heading only, with no card around it.
     */
    val purposeTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Architecture & Purpose")
    }

    /**
     * A bold white label followed by a gray paragraph. The same label-then-body styling recurs in
     * the credits.
     */
    val purposeContent: @Composable () -> Unit = {
        Text(text = "Media Management Tool", color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            text = "NorviTo acts strictly as a client-side interface and organizer for digital media metadata and user-configured services. No video content, audio files, or streams are stored or hosted on NorviTo servers.",
            color = Color.Gray,
            lineHeight = 20.sp,
        )
    }

    /**
     * Puts purposeContent inside a card.
     */
    val purposeItem: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = purposeContent)
    }

    /**
     * A section heading with no card.
     */
    val featuresTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Included Features")
    }

    /**
     * A single wrapped gray paragraph, so there is no bold label here.
     */
    val featuresContent: @Composable () -> Unit = {
        Text(
            text = "TMDB open metadata catalog, stream indexer and quality comparison UI, local resume and watch progress tracking, user-configured Debrid API storage, and Stremio-compatible addon manifest integration.",
            color = Color.Gray,
            lineHeight = 20.sp,
        )
    }

    /**
     * Puts featuresContent inside a card.
     */
    val featuresItem: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = featuresContent)
    }

    /**
     * A section heading with no card.
     */
    val creditsTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Developer & Credits")
    }

    /**
     * Two bold white role labels, each followed by one gray line. A longer gray line with a 20.sp
     * line height ends the block.
     */
    val creditsContent: @Composable () -> Unit = {
        Text(text = "Product Owner", color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            text = "Jordan Vale \u2014 Founder, product direction and experience design",
            color = Color.Gray,
        )
        Text(text = "Engineering", color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            text = "Codex by OpenAI \u2014 Development and technical assistance",
            color = Color.Gray,
        )
        Text(
            text = "Open-source frameworks: AndroidX, Jetpack Compose, Media3, Retrofit, OkHttp, Coil, and TMDB API services.",
            color = Color.Gray,
            lineHeight = 20.sp,
        )
    }

    /**
     * Puts creditsContent inside a card.
     */
    val creditsItem: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = creditsContent)
    }
}
