/*
 * Holds composable lambdas for the storage screen as object values, one a list-item section header
 * and one the text inside a row-scoped button, so each call site reuses the same lambda instance.
 */
package com.norvito.app.settings.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norvito.app.settings.components.SectionTitle

object StorageScreenSingletons {
    internal val localDataHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Local Data")
    }
    internal val clearResumeButtonText: @Composable RowScope.() -> Unit = {
        Text("Clear Resume Watching")
    }
}
