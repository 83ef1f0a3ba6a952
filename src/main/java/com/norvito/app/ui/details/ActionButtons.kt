/*
 * Draws the details hero's action row: two 48 dp buttons of equal width in a full-width row, with
 * 12 dp between them. The primary button has a fixed fill color and white content. The secondary
 * button is outlined and has white text. Clicks go straight to the caller's lambdas, so the bar
 * keeps no state. The primary label is the only input that changes what is drawn inside a button.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this be called directly in the Button content slot, which is a
 * RowScope. The leading space in the label is the only gap between the icon and the text.
 */
private val watchNowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, contentDescription = null)
    Text(" Watch Now")
}

private val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
}

/**
 * The hero's two actions side by side: the filled primary (Watch Now) and the outlined secondary.
 */
@Composable
fun DetailsActionBar(
    primaryText: String,
    secondaryText: String,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) on both buttons splits the width left after the 12 dp gap evenly, whatever
        // the label lengths.
        Button(
            onClick = onPrimaryClick,
            modifier = Modifier.weight(1f).height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE50914), contentColor = Color.White)
        ) {
            // The comparison is exact and case-sensitive. Only the literal "Watch Now" gets the
            // play icon; any other string, such as "watch now" or a translated label, is drawn as
            // plain text.
            if (primaryText == "Watch Now") watchNowContent() else Text(primaryText)
        }
        OutlinedButton(
            onClick = onSecondaryClick,
            modifier = Modifier.weight(1f).height(48.dp)
        ) {
            Text(secondaryText, color = Color.White)
        }
    }
}
