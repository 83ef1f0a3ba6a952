/*
 * Provides the shared building blocks of the settings screens: a rounded card container, a header
 * with a back button, two heading styles, and several clickable rows. Colours and sizes come from
 * SettingsColors and SettingsDimensions, so restyling happens there rather than in each
 * composable. The clickable cards clip before they draw a background or attach a click handler, so
 * both the fill and the ripple stay inside the rounded shape. No component holds state of its own;
 * text, icons, checked values and callbacks all come from callers.
 */
package com.norvito.app.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.ui.SettingsColors
import com.norvito.app.settings.ui.SettingsDimensions

/** Grey used for secondary text on the settings screens. */
val MutedText: Color = SettingsColors.TextSecondary

/** A dark rounded card that stacks its children in a Column. */
@Composable
fun SettingsCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // it insets the children rather than the card's outline. The caller's modifier is applied
    // first, ahead of fillMaxWidth.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SettingsDimensions.CardRadius))
            .background(SettingsColors.Card)
            .padding(SettingsDimensions.CardPadding)
    ) {
        // The content lambda has no ColumnScope receiver, so children stack vertically but cannot
        // use Column-only modifiers such as weight.
        content()
    }
}

/** Back arrow and screen title. */
@Composable
fun SettingsHeader(title: String, onBackClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // IconButton gives the arrow a larger touch target and a ripple; the 4.dp spacer then
        // separates it from the title.
        IconButton(onClick = onBackClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = SettingsColors.TextPrimary)
        }
        Spacer(Modifier.width(4.dp))
        Text(title, color = SettingsColors.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/** Title above a group of settings. */
@Composable
fun SectionTitle(title: String) {
    // The muted colour, small size and 1.sp letter spacing set section titles apart from row
    // titles. The 8.dp top padding adds space above each group on top of any spacing the list
    // already applies.
    Text(
        text = title,
        color = MutedText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/** Heading inside a card or text block. */
@Composable
fun SectionHeader(title: String) {
    Text(title, color = SettingsColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/** A small card holding a link label. */
@Composable
fun LegalLinkCard(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable sits after clip so the ripple is bounded by the rounded corners, and before
    // padding so the whole padded area responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(SettingsDimensions.IconRadius))
            .background(SettingsColors.Card)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(label, color = SettingsColors.Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** A card row with title and subtitle on the left and an action label on the right. */
@Composable
fun SettingsActionRow(title: String, subtitle: String, actionLabel: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SettingsDimensions.CardRadius))
            .background(SettingsColors.Card)
            .clickable(onClick = onClick)
            .padding(SettingsDimensions.CardPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the remaining width, which pushes the action label
        // to the right edge however short the title is.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SettingsColors.TextPrimary, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MutedText, fontSize = 13.sp)
        }
        Text(actionLabel, color = SettingsColors.Accent, fontWeight = FontWeight.Bold)
    }
}

/** A menu row: coloured icon, title, subtitle and an arrow. */
@Composable
fun SettingsItem(title: String, subtitle: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SettingsDimensions.CardRadius))
            .background(SettingsColors.Card)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon tile uses the tint colour at 15% alpha, so each item gets a faint background in
        // its own hue; an opaque colour with alpha 1.0 is drawn here at alpha 0.15.
        Box(
            modifier = Modifier
                .size(SettingsDimensions.IconSize)
                .clip(RoundedCornerShape(SettingsDimensions.IconRadius))
                .background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = color)
        }
        Spacer(Modifier.width(SettingsDimensions.ItemSpacing))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SettingsColors.TextPrimary, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MutedText, fontSize = 13.sp)
        }
        // The arrow and the icon both have null content descriptions, so the title and subtitle
        // are the only text read out for the row.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MutedText)
    }
}

/** A switch row; the whole row toggles. */
@Composable
fun SettingsSwitch(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable on the Row makes the whole row one switch target: a tap calls onCheckedChange
    // with the opposite of checked, and Role.Switch tells accessibility services to treat the row
    // as a switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = SettingsColors.TextPrimary)
            Text(subtitle, color = MutedText, fontSize = 13.sp)
        }
        // onCheckedChange is null, so the Switch is not clickable on its own; taps go to the row's
        // toggleable, and one tap never fires two handlers.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = SettingsColors.Accent)
        )
    }
}
