/*
 * Draws the cast strip on the details screen. A bold heading sits above a horizontally scrolling
 * LazyRow that holds one 84 dp column per CastMember. Each column stacks a round, cropped profile
 * image that Coil loads asynchronously, then the member's name, then their character. An empty
 * list returns before anything is emitted, so a caller can pass the list without checking it
 * first.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvito.app.model.CastMember

/**
 * A row of cast members: round profile image, name and character. No cast renders nothing.
 */
@Composable
fun CastSection(cast: List<CastMember>) {
    // Returning here also skips the heading and the spacer, so a title with no cast takes no
    // vertical space at all.
    if (cast.isEmpty()) return
    Column {
        Text(
            text = "Cast",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(14.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Keying by id keeps each item's composition tied to its member when the list changes.
            // Ids must be unique within the list, because LazyRow throws on duplicate keys.
            items(cast, key = { it.id }) { member ->
                Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The dark fill is drawn on the clipped 72 dp circle, so a grey disc holds the
                    // slot while the image loads, or when the profile is null or fails to load.
                    // Inside the 84 dp column this leaves 6 dp on each side.
                    AsyncImage(
                        model = member.profile,
                        contentDescription = member.name,
                        modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFF242424)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(6.dp))
                    // Name and character are each capped at two ellipsised lines, so a long name
                    // cannot push the column past four text lines.
                    Text(member.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    Text(member.character, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
