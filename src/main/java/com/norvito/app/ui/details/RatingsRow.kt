/*
 * Renders a centered, dark, rounded strip of five rating sources. Each source shows a logo above a
 * short divider and a bold white value. RatingsRow turns each field of Ratings into display text
 * and passes it with a drawable to LogoRatingColumn, which gives every source the same column
 * layout. The strip is a single stateless call with no shared state.
 */
package com.norvito.app.ui.details

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.R
import com.norvito.app.model.Ratings

@Composable
fun RatingsRow(ratings: Ratings) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The row fills 80% of the available width, and the enclosing Box centers it. SpaceEvenly
        // gives the five columns equal gaps, including at both ends.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.80f)
                .background(Color(0xCC111111), RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LogoRatingColumn(
                logo = R.drawable.imdb_logo,
                text = ratings.imdb?.toString() ?: "--",
            )
            LogoRatingColumn(
                logo = R.drawable.rotten_logo,
                text = ratings.rottenTomatoes?.let { "$it%" } ?: "--",
            )
            LogoRatingColumn(
                logo = R.drawable.popcorn_logo,
                text = ratings.popcorn?.let { "$it%" } ?: "--",
            )
            LogoRatingColumn(
                logo = R.drawable.tmdb_logo,
                text = String.format("%.1f", ratings.tmdb),
            )
            LogoRatingColumn(
                logo = R.drawable.letterboxd_logo,
                text = ratings.letterboxd?.toString() ?: "--",
            )
        }
    }
}

@Composable
private fun LogoRatingColumn(@DrawableRes logo: Int, text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The fixed 42×22 dp box gives every logo the same slot regardless of its aspect ratio,
        // which keeps the dividers and values aligned across columns.
        Box(
            modifier = Modifier.size(width = 42.dp, height = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(logo),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Equal 6 dp spacers sit above and below this faint 28 dp rule.
        HorizontalDivider(
            modifier = Modifier.width(28.dp),
            color = Color.White.copy(alpha = 0.25f),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
