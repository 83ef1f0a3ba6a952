package com.norvito.app.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas kept as singletons so they are not recreated on every recomposition.
 */
object LibrarySingletons {
  /**
   * Lambdas for [LibraryScreen]
   */
  object LibraryScreenKt {
    // Content of the "Clear" button.
    internal val clearButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = "Clear")
    }
  }
}
