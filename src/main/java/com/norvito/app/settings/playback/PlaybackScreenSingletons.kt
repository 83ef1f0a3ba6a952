/*
 * Holds the fixed section headers for the playback settings list, each a stored lambda drawing a
 * SectionTitle, so the same instances are reused.
 */
package com.norvito.app.settings.playback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norvito.app.settings.components.SectionTitle

internal object PlaybackScreenSingletons {
    internal val playerTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Player")
    }
    internal val defaultsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Playback Defaults")
    }
}
