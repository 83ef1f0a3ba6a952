/*
 * Renders an "Available On" heading above a horizontally scrolling row of streaming provider
 * logos. Each provider's name goes through providerLogo to find a bundled drawable. A nonzero
 * resource id is drawn locally, while 0 makes the cell load provider.logo remotely with Coil. An
 * empty provider list renders nothing.
 */
package com.norvito.app.ui.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norvito.app.R
import com.norvito.app.model.Provider

// Returns a bundled logo for known providers, or 0 when none matches.
fun providerLogo(name: String): Int {
    // Branches are tested top to bottom with case-insensitive substring matching, so the first hit
    // wins. For example, "Amazon Prime Video" maps to the Prime drawable, and "Paramount Plus"
    // maps to provider_cbs.
    return when {
        name.contains("netflix",   true) -> R.drawable.provider_netflix
        name.contains("prime",     true) -> R.drawable.provider_primevideo
        name.contains("apple",     true) -> R.drawable.provider_appletv
        name.contains("disney",    true) -> R.drawable.provider_disneyplus
        name.contains("max",       true) -> R.drawable.provider_hbo
        name.contains("peacock",   true) -> R.drawable.provider_peacock
        name.contains("mgm",       true) -> R.drawable.provider_mgm
        name.contains("hulu",      true) -> R.drawable.provider_hulu
        name.contains("paramount", true) -> R.drawable.provider_cbs
        name.contains("jio",       true) -> R.drawable.provider_jiohotstar
        name.contains("google",    true) -> R.drawable.provider_googleplay
        name.contains("youtube",   true) -> R.drawable.provider_youtube
        else                             -> 0
    }
}

@Composable
fun AvailableOnSection(providers: List<Provider>) {
    // Returning before the Column means an empty list emits no heading either, so the whole
    // section disappears instead of showing a bare title.
    if (providers.isEmpty()) return

    Column(
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        Text(
            text          = "Available On",
            color         = Color.White,
            fontSize      = 22.sp,
            fontWeight    = FontWeight.Bold,
            modifier      = Modifier.padding(horizontal = 20.dp)
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The 20 dp content padding matches the heading's horizontal padding, so the first logo
        // lines up under the title while items can still scroll to the screen edge.
        LazyRow(
            contentPadding        = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(providers) { provider ->
                val localRes = providerLogo(provider.name)
                // Each cell is held to 40 dp tall and 36 to 72 dp wide, so logos with different
                // aspect ratios get comparable, centred slots.
                Box(
                    modifier = Modifier
                        .height(40.dp)
                        .widthIn(min = 36.dp, max = 72.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (localRes != 0) {
                        Image(
                            painter            = painterResource(id = localRes),
                            contentDescription = provider.name,
                            modifier           = Modifier
                                .height(45.dp)
                                .wrapContentWidth(),
                            contentScale       = ContentScale.Fit
                        )
                    } else {
                        // Fallback for unmatched names: Coil loads provider.logo asynchronously,
                        // and ContentScale.Fit keeps the whole logo visible within the 40 dp
                        // height.
                        AsyncImage(
                            model              = provider.logo,
                            contentDescription = provider.name,
                            modifier           = Modifier
                                .height(40.dp)
                                .padding(horizontal = 2.dp),
                            contentScale       = ContentScale.Fit
                        )
                    }
                }
            }
        }
    }
}
