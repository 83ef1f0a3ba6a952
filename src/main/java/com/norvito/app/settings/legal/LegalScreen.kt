/*
 * Builds a scrolling legal and compliance screen from static text blocks laid out in a single
 * LazyColumn. LegalScreen is the entry point. It takes a back callback, passes it to the header,
 * and adds each block as its own lazy item. Each of the five topic sections is split into a title
 * helper and a card helper. The card helper wraps a receiver-free body composable that holds the
 * fixed paragraph. No state is held or loaded here, and all text comes from string literals.
 */
package com.norvito.app.settings.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvito.app.settings.components.LegalLinkCard
import com.norvito.app.settings.components.MutedText
import com.norvito.app.settings.components.SectionHeader
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader

/**
 * Declared on LazyItemScope, so it can only be called inside an item block of a lazy list, such as
 * the ones LegalScreen builds. The same receiver rule applies to every title and card helper
 * below.
 */
@Composable
fun LazyItemScope.dmcaSectionTitle() {
    SectionTitle(title = "DMCA & Copyright Compliance")
}

/**
 * Unlike the title and card helpers, this has no receiver, so the paragraph can be placed in any
 * composable. The gray color and 20.sp line height are repeated in all five body texts.
 */
@Composable
fun dmcaBody() {
    Text(
        text = "NorviTo is an independent client-side media cataloging and management application. NorviTo DOES NOT host, upload, archive, control, transmit, or store any video files, audio streams, torrents, or downloadable media on its servers. All media metadata (posters, synopses, release dates) is obtained via public APIs such as TMDB. NorviTo respects the intellectual property of copyright holders. If you believe copyrighted content is accessible through a third-party service or user-added addon, please direct copyright takedown requests directly to the respective hoster or third-party service provider.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

/**
 * Wraps the body in a SettingsCard, so the card and its title render as two separate list items
 * rather than one.
 */
@Composable
fun LazyItemScope.dmcaCard() {
    SettingsCard {
        dmcaBody()
    }
}

@Composable
fun LazyItemScope.debridSectionTitle() {
    SectionTitle(title = "Debrid Services Legalities")
}

/**
 * Follows the same pattern as dmcaBody: a fixed gray paragraph that is shown through debridCard.
 */
@Composable
fun debridBody() {
    Text(
        text = "NorviTo provides API configuration support for user-managed Debrid services (such as Real-Debrid, AllDebrid, or Premiumize). NorviTo does not issue, sell, resell, bundle, or distribute Debrid subscription keys or user accounts. Users must independently acquire and manage their own Debrid credentials. Users are strictly responsible for ensuring their usage of Debrid services adheres to their provider's Terms of Service and applicable copyright regulations in their jurisdiction.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

@Composable
fun LazyItemScope.debridCard() {
    SettingsCard {
        debridBody()
    }
}

@Composable
fun LazyItemScope.userResponsibilityTitle() {
    SectionTitle(title = "User Responsibility & Terms of Use")
}

@Composable
fun userResponsibilityBody() {
    Text(
        text = "As a media management interface, NorviTo allows users to add custom Stremio-compatible addon manifests and external endpoints. Users assume sole legal responsibility for the addons, stream resolvers, and external links they choose to configure. Users should only access or view content that they hold legal rights or permission to access in their geographic location.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

@Composable
fun LazyItemScope.userResponsibilityCard() {
    SettingsCard {
        userResponsibilityBody()
    }
}

@Composable
fun LazyItemScope.privacyTitle() {
    SectionTitle(title = "Privacy & Data Protection")
}

@Composable
fun privacyBody() {
    Text(
        text = "User configuration data\u2014including API keys, Debrid tokens, addon settings, and watch progress history\u2014is stored locally on the user's device. NorviTo does not collect, track, or sell user streaming activity or personal browsing data.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

@Composable
fun LazyItemScope.privacyCard() {
    SettingsCard {
        privacyBody()
    }
}

@Composable
fun LazyItemScope.metadataTitle() {
    SectionTitle(title = "Third-Party Metadata Services")
}

/**
 * This is the last of the five body texts, and metadataCard is its only caller here.
 */
@Composable
fun metadataBody() {
    Text(
        text = "This application uses the TMDB API but is not endorsed or certified by TMDB. All content titles, posters, artwork, and descriptions belong to their respective copyright owners.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

@Composable
fun LazyItemScope.metadataCard() {
    SettingsCard {
        metadataBody()
    }
}

/**
 * Legal and compliance information screen
 */
@Composable
fun LegalScreen(
    onBackClick: () -> Unit
) {
    // The background is applied before the status and navigation bar paddings. So the black fill
    // covers the whole screen, including behind the system bars, while the list itself is inset.
    // contentPadding then adds 20.dp inside the scrollable area on every side.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Every block is its own item, and spacedBy(14.dp) puts 14.dp between neighbors. With the
        // 19 items in this list there are 18 gaps, which adds 252.dp to the total scroll height.
        // onBackClick is only forwarded to the header; the screen never calls it itself.
        item {
            SettingsHeader(title = "Legal & Compliance", onBackClick = onBackClick)
        }

        item { SectionHeader(title = "Updated November 2025") }

        // Two texts are grouped in one item with their own 12.dp spacing. They scroll as a unit
        // and sit closer together than the 14.dp gap between items.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "NorviTo is committed to your privacy, data security, and digital rights. Everything stored locally on your device remains private - we do not operate cloud sync servers or share watch activity with third parties.",
                    color = MutedText,
                    fontSize = 13.sp
                )
                // The bullets are joined with \n inside one string, so they wrap as a single Text
                // rather than as separate list items.
                Text(
                    text = "• Watchlist, playback progress, and profiles live in encrypted Room storage.\n• Trakt sync only runs when you explicitly connect your account, and the access token is stored locally.\n• For best practice, avoid enabling third-party cloud backups on rooted devices so the database stays under your control.",
                    color = Color.White,
                    fontSize = 13.sp
                )
            }
        }

        item {
            SettingsCard {
                SectionHeader(title = "Data Collection")
                // forEach emits one Text per string, in list order, with identical styling. As a
                // result, the first string looks the same as the sentence after it, even though it
                // is worded as a heading.
                listOf(
                    "What data we collect",
                    "We do not run user accounts or analytics backends. Personalisation is stored locally on your device and never leaves it."
                ).forEach { line ->
                    Text(line, color = MutedText, fontSize = 12.sp)
                }
                Text(
                    text = "Optional network calls only occur when you explicitly connect Trakt, fetch live metadata, or resolve a stream through an add-on - every component is open source and auditable.",
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }

        item {
            SettingsCard {
                SectionHeader(title = "Third-Party Services")
                // Each bullet string becomes its own Text inside the same card item, so adding a
                // line only needs a new list entry.
                listOf(
                    "• Metadata providers: TMDB, MDBList, and OMDb supply artwork, summaries, and ratings when available.",
                    "• Playback: VLC and embedded WebView engines resolve streams delivered by your configured add-ons.",
                    "• Torrents: aTorrent and compatible clients remain completely optional – NorviTo never auto-scrapes torrents.",
                    "• Accounts & sync: Trakt OAuth is only initiated by you and the refresh token never leaves your device.",
                    "• Media core: libVLC powers native fallback playback with no tracking hooks."
                ).forEach { line ->
                    Text(line, color = MutedText, fontSize = 12.sp)
                }
            }
        }

        item {
            // SpaceBetween pushes the two link cards to the left and right edges of the full-width
            // row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                LegalLinkCard(label = "Terms of Service") {}
                LegalLinkCard(label = "Privacy Policy") {}
            }
        }

        item {
            // Unlike the sections around it, this one is a plain Column that is not wrapped in a
            // SettingsCard. Its header and lines use the Column's own 12.dp spacing.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader(title = "Contact Information")
                listOf(
                    "NorviTo does not run a support desk. Community help lives on the project's GitHub issues and discussions.",
                    "For legal or policy questions, open an issue on the repository or contact the maintainers through GitHub."
                ).forEach { line ->
                    Text(line, color = MutedText, fontSize = 12.sp)
                }
            }
        }

        item {
            SettingsCard {
                SectionHeader(title = "Open Source")
                // As in the Data Collection card, the heading-like first string gets the same
                // muted 12.sp style as the sentence after it.
                listOf(
                    "Core components",
                    "NorviTo bundles Jetpack libraries (Compose, Hilt, Room, MediaSession), VLC's libvlc-all, and several metadata/TMDB helpers noted in Settings → About & Credits."
                ).forEach { line ->
                    Text(line, color = MutedText, fontSize = 12.sp)
                }
                Text(
                    text = "Review or fork the source: https://code.example/sample-dev/NorviTo",
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }

        // The five sections from the helpers above, each title and card its own item.
        item { dmcaSectionTitle() }
        // Each card directly follows its title item, so the 14.dp list spacing separates them.
        // Merging a title and its card into one item would remove that gap.
        item { dmcaCard() }
        item { debridSectionTitle() }
        item { debridCard() }
        item { userResponsibilityTitle() }
        item { userResponsibilityCard() }
        item { privacyTitle() }
        item { privacyCard() }
        item { metadataTitle() }
        item { metadataCard() }

        // This closing notice is the last item in the list and uses the same muted 12.sp style as
        // the lines above.
        item {
            Text(
                text = "Use NorviTo responsibly. Do not reupload or serve copyrighted media. It is up to the end user to ensure their use complies with local laws and the rights of content owners.",
                color = MutedText,
                fontSize = 12.sp
            )
        }
    }
}
