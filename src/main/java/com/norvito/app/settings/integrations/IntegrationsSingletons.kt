/*
 * Holds fixed composable lambdas as values of singleton objects, so each is created once on first
 * access and every use receives the same instance.
 */
package com.norvito.app.settings.integrations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.norvito.app.settings.components.SectionTitle

/**
 * Cache of the Compose lambdas from [IntegrationsScreen].
 * Match the composables in IntegrationsScreen exactly.
 */
object IntegrationsSingletons {

    object IntegrationsScreenKt {

        /**
         * The RowScope receiver fits a Material3 Button's content slot.
         */
        internal val checkConnectionButtonContent: @Composable (RowScope.() -> Unit) = {
            Text("I've authorized — check connection")
        }

        internal val disconnectButtonContent: @Composable (RowScope.() -> Unit) = {
            Text("Disconnect Trakt")
        }

        /**
         * The LazyItemScope receiver means this is invoked as a lazy-list item's content.
         */
        internal val watchSyncTitle: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("Watch Sync")
        }
    }
}
