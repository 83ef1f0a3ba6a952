/*
 * Holds button content lambdas as object fields, so each is created once and the same instance is
 * reused by every caller. Each runs in a RowScope, matching the content slot of Material 3
 * buttons.
 */
package com.norvito.app.ui.source

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object SourceCardSingletons {
  // Button content for the "Play source" action
  internal val playSourceButtonContent: @Composable (RowScope.() -> Unit) = {
      Icon(Icons.Default.PlayArrow, null)
      Spacer(Modifier.width(6.dp))
      Text("Play source", fontWeight = FontWeight.Bold)
  }
  
  // Button content for the "Download" action
  internal val downloadButtonContent: @Composable (RowScope.() -> Unit) = {
      Icon(Icons.Default.Download, null)
      Spacer(Modifier.width(5.dp))
      Text("Download", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
  
}
