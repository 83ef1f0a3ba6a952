package com.norvito.app.settings.legal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard

/**
 * The LazyItemScope receiver means this title, like each card below, can only be called inside a
 * lazy list item block. Titles and cards are separate functions, so each can be its own list item.
 */
@Composable
fun LazyItemScope.dmcaSectionTitle() {
    SectionTitle(title = "DMCA & Copyright Compliance")
}

/**
 * Bodies take no receiver, so the same text can also be placed outside a lazy list or outside a
 * SettingsCard.
 */
@Composable
fun dmcaBody() {
    // Every body uses the same gray color and 20.sp line height. Change them together or the
    // sections will no longer match.
    Text(
        text = "NorviTo is an independent client-side media cataloging and management application. NorviTo DOES NOT host, upload, archive, control, transmit, or store any video files, audio streams, torrents, or downloadable media on its servers. All media metadata (posters, synopses, release dates) is obtained via public APIs such as TMDB. NorviTo respects the intellectual property of copyright holders. If you believe copyrighted content is accessible through a third-party service or user-added addon, please direct copyright takedown requests directly to the respective hoster or third-party service provider.",
        color = Color.Gray,
        lineHeight = 20.sp
    )
}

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
