/*
 * Shares one lambda that draws the Material 3 bottom sheet's default drag handle.
 */
package com.norvito.app.player

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

internal object PlayerSourceSheetSingletons {
    val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
