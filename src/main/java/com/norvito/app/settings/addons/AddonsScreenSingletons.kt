/*
 * Holds fixed composable lambdas for the addons settings screen, each built once as an object
 * property and reused wherever the screen passes it. The receiver type shows where each fits:
 * LazyItemScope lambdas are lazy list item content, RowScope is button content, and receiver-less
 * ones fill plain composable slots. Only debridInfoCard depends on another member: it wraps
 * debridInfoContent in a SettingsCard.
 */
package com.norvito.app.settings.addons

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SectionTitle
import com.norvito.app.settings.components.SettingsCard

// Static composable content shared by the addons settings screen.
object AddonsScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be handed straight to a lazy list item() call, as the
     * other section titles are.
     */
    internal val customAddonTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Add Custom Stremio Addon")
    }

    /**
     * Gray hint text showing the expected manifest URL shape.
     */
    internal val manifestUrlPlaceholder: @Composable () -> Unit = {
        Text("https://example.com/manifest.json", color = Color.Gray)
    }

    /**
     * The RowScope receiver matches a button's content slot, so the icon and label are laid out
     * side by side.
     */
    internal val saveAddonButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, tint = Color.White)
        Spacer(Modifier.height(4f.dp))
        Text("Save Addon", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val userAddonsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("User Installed Addons")
    }

    /**
     * Unlike the Add icon, this one has a content description, so screen readers can announce it.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF4444))
    }

    internal val defaultAddonsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Default Preinstalled Addons")
    }

    /**
     * Having no receiver, this fits the content slot of SettingsCard that debridInfoCard fills.
     */
    internal val debridInfoContent: @Composable () -> Unit = {
        Column {
            Text("Debrid Automation & Source Sync", color = Color.White, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6f.dp))
            Text(
                "Saved Debrid keys automatically format Torrentio, MediaFusion and Comet streams when loading sources. Addons will display as distinct horizontal tabs on the source selection screen.",
                color = Color.Gray,
                lineHeight = 19.sp
            )
        }
    }

    /**
     * debridInfoContent is read when this lambda runs, after the object has finished initializing.
     */
    internal val debridInfoCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard(content = debridInfoContent)
    }
}
