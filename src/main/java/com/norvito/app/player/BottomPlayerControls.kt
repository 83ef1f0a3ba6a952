/*
 * Builds the translucent bottom rail of the player as one stateless composable: a seek bar, a time
 * row and a centered row of six tool buttons. Every value it shows comes from parameters and every
 * tap goes straight back through a callback, so the caller owns playback state and recomposes this
 * rail with new progress and time strings. The private button wrapper gives all six tools the same
 * square touch target.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.PlaylistPlay
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom control rail of the player:
 * - seek bar
 * - current time / total time
 * - settings / audio / subtitles / aspect ratio / episodes / sources
 *
 * [isPlaying], [onPlayPause], [onPrevious] and [onNext] are accepted but not used here.
 */
@Composable
fun BottomPlayerControls(
    isPlaying: Boolean = false,
    progress: Float,
    duration: Float,
    currentTime: String,
    totalTime: String,
    onSeek: (Float) -> Unit,
    onPlayPause: () -> Unit = {},
    onPrevious: () -> Unit = {},
    onNext: () -> Unit = {},
    onSettings: () -> Unit,
    onAudio: () -> Unit,
    onSubtitle: () -> Unit,
    onAspectRatio: () -> Unit,
    onEpisodes: () -> Unit,
    onSources: () -> Unit
) {
    // The black at 0.34 alpha lets video show through while keeping white text readable, and zero
    // top padding lets the seek bar sit flush against the rail's top edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.34f))
            .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Progress, duration and the seek callback are forwarded unchanged; how a drag becomes the
        // value passed to onSeek is decided inside DebSeekBar, not here.
        DebSeekBar(
            progress = progress,
            duration = duration,
            onSeek = onSeek
        )

        // The extra 2 dp horizontal inset sets the time labels slightly inside the rail's own 14
        // dp padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both time strings are shown exactly as given; nothing here derives them from
            // progress or duration, so the caller must keep them in step with the seek bar.
            Text(
                text = currentTime,
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 12.sp
            )
            // Weight 1f makes this spacer take all leftover width, pinning the total time to the
            // right edge whatever the two label lengths are.
            Spacer(Modifier.weight(1f))
            Text(
                text = totalTime,
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(2.dp))

        // Center arrangement keeps the buttons grouped in the middle; six buttons at 40 dp each
        // need 240 dp of width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            PlayerToolIcon(
                onClick = onSettings,
                content = { Icon(Icons.Outlined.Settings, contentDescription = "Settings", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
            PlayerToolIcon(
                onClick = onAudio,
                content = { Icon(Icons.Outlined.VolumeUp, contentDescription = "Audio", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
            PlayerToolIcon(
                onClick = onSubtitle,
                content = { Icon(Icons.Outlined.Subtitles, contentDescription = "Subtitles", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
            PlayerToolIcon(
                onClick = onAspectRatio,
                content = { Icon(Icons.Outlined.AspectRatio, contentDescription = "Aspect ratio", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
            PlayerToolIcon(
                onClick = onEpisodes,
                content = { Icon(Icons.Outlined.Layers, contentDescription = "Episodes", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
            PlayerToolIcon(
                onClick = onSources,
                content = { Icon(Icons.Outlined.PlaylistPlay, contentDescription = "Sources / MPV options", tint = Color.White, modifier = Modifier.size(20.dp)) }
            )
        }
    }
}

@Composable
private fun PlayerToolIcon(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // A fixed 40 dp button around a 20 dp icon leaves 10 dp on each side of the glyph as extra
    // touch area.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp)
    ) {
        content()
    }
}
