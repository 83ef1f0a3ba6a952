/*
 * Supplies the fixed Compose pieces of the access-code screen: a section title, a field prompt, a
 * button label and a note card. Each is a lambda stored once and typed with the receiver its slot
 * needs. LazyItemScope is used for list items, RowScope for button content, and no receiver for
 * plain slots. codeNoteCard passes codeNote in as the card's content, so the note is drawn inside
 * SettingsCard.
 */
package com.norvito.app.settings.premium

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard

internal object PremiumSourcesSingletons {
    internal val accessCodeTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Access Code")
    }
    internal val enterCodeText: @Composable () -> Unit = {
        Text("Enter access code")
    }
    /**
     * The RowScope receiver matches the content slot of a Material3 button.
     */
    internal val removeAccessText: @Composable RowScope.() -> Unit = {
        Text("Remove Access")
    }
    /**
     * The bold white title, a 6dp gap, then a gray body with 19sp line height; having no receiver
     * lets it go straight into SettingsCard's content parameter.
     */
    internal val codeNote: @Composable () -> Unit = {
        Text("One-time code note", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Codes are checked with the Debflix backend. A code can be locked to the first device that saves it, so sharing the same code will not unlock another device.",
            color = Color.Gray,
            lineHeight = 19.sp
        )
    }
    internal val codeNoteCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = codeNote)
    }
}
