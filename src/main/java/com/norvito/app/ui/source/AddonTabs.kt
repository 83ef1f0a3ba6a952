/*
 * Draws a horizontally scrolling row of pill-shaped tabs, one per addon name, and reports taps
 * through onSelected. The caller owns the selection: the row only compares each name with selected
 * to pick colours, so a tap changes nothing on screen until the caller passes a new selected
 * value.
 */
package com.norvito.app.ui.source

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AddonTabs(
    addons: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(
            items = addons,
            key = { it },
            contentType = { "addon-tab" },
        ) { addon ->
            val isSelected = addon == selected
            Box(
                modifier = Modifier
                    .background(
                        color = if (isSelected) Color.White else Color(0xFF252525),
                        shape = RoundedCornerShape(50.dp),
                    )
                    .clickable { onSelected(addon) }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = addon,
                    color = if (isSelected) Color.Black else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
