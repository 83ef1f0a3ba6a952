/*
 * Holds the composable lambdas for a debrid settings list as object fields, so each lambda is
 * created once and the same instance is passed on every recomposition. The card lambda wraps the
 * setup text lambda in a SettingsCard. The title and card lambdas take a LazyItemScope receiver,
 * so they can be passed straight as lazy list item content.
 */
package com.norvito.app.settings.debrid

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard

internal object DebridScreenSingletons {
    internal val savedKeysTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Saved Keys")
    }

    /**
     * Has no LazyItemScope receiver because it is passed as SettingsCard content, not as a list
     * item. It shows a white heading, a 6 dp gap, then gray body text.
     */
    internal val automaticSetupContent: @Composable () -> Unit = {
        Text("Automatic addon setup", color = Color.White)
        Spacer(Modifier.height(6.dp))
        Text(
            "Save a key once. Debflix securely attaches it while loading sources and automatically enables configured Torrentio results. No manifest links or addon websites are required.",
            color = Color.Gray,
            lineHeight = 19.sp
        )
    }

    internal val automaticSetupCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = automaticSetupContent)
    }

    internal val pasteApiKeyLabel: @Composable () -> Unit = {
        Text("Paste API key")
    }
}
