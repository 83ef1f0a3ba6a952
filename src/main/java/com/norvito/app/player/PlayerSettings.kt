/*
 * Renders a modal player-settings dialog that keeps no state of its own: it reads the values
 * passed in and reports taps through the callbacks, so a change shows only after the caller
 * recomposes it with new arguments. The speed, quality, decoder and equalizer rows are passed to
 * SelectorCard with a label, a summary string and their callback. The audio delay block is drawn
 * inline, and its minus, plus and reset buttons work out the next value from the current one.
 * Nothing is drawn when show is false.
 */
package com.norvito.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale

/**
 * audioDelay defaults to 0.0 and onAudioDelayChange to a no-op, so a caller that leaves them out
 * gets a "Synced" label and three buttons that do nothing.
 */
@Composable
fun PlayerSettings(
    show: Boolean,
    selectedAspect: AspectMode,
    speed: Float,
    selectedQuality: String,
    qualityCount: Int,
    decoderMode: String,
    equalizerPreset: String,
    audioDelay: Double = 0.0,
    onAudioDelayChange: (Double) -> Unit = {},
    onDismiss: () -> Unit,
    onOpenSpeed: () -> Unit,
    onOpenQuality: () -> Unit,
    onToggleDecoder: () -> Unit,
    onCycleEqualizer: () -> Unit
) {
    // Returning early keeps the Dialog out of the composition. onDismiss only reports the request,
    // and the dialog closes once the caller passes show = false.
    if (!show) return
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The card takes 85% of the width, capped at 460dp, and is capped at 560dp tall.
            // verticalScroll lets the rows scroll once they pass that height. clip comes before
            // background so the fill follows the rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .widthIn(max = 460.dp)
                    .heightIn(max = 560.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color(0xFF171717))
                    .border(1.dp, Color(0xFF323232), RoundedCornerShape(28.dp))
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = "Player Settings",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                HorizontalDivider(color = Color(0xFF2F2F2F))
                Spacer(Modifier.height(8.dp))
                // The Float is formatted with its default toString, so 1.5f reads "1.5x" and 1f
                // reads "1.0x".
                SelectorCard("Playback Speed", "${speed}x", false, onOpenSpeed)
                Spacer(Modifier.height(10.dp))
                // A qualityCount of 1 or less, including 0, takes the "only available quality"
                // wording.
                SelectorCard("Preferred Quality", if (qualityCount > 1) "$selectedQuality · $qualityCount available" else "$selectedQuality · only available quality", false, onOpenQuality)
                Spacer(Modifier.height(10.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 2.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFF222222))
                        .border(1.dp, Color(0xFF333333), RoundedCornerShape(18.dp))
                        .padding(16.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The exact comparison with 0.0 still holds after button presses, because
                        // steps of 0.5 are exact in binary. For example, 0.5 followed by -0.5
                        // gives exactly 0.0 and shows "Synced".
                        val displayText = if (audioDelay == 0.0) {
                            "Synced (0.0s)"
                        } else {
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale is. Positive values get no plus sign: 2.0 gives "2.0s offset"
                            // and -1.5 gives "-1.5s offset".
                            String.format(Locale.US, "%.1f", audioDelay) + "s offset"
                        }
                        Text("Audio Sync / Delay", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(displayText, color = if (audioDelay == 0.0) Color(0xFF9CA3AF) else Color(0xFFF59E0B), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Keying remember on the current delay rebuilds the lambda when the delay
                        // changes, so a tap never sends a stale base value. At 1.0, minus sends
                        // 0.5. No bound is applied in either direction.
                        val clickMinus = remember(onAudioDelayChange, audioDelay) {
                            { onAudioDelayChange(audioDelay - 0.5) }
                        }
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF333333)).clickable(onClick = clickMinus).padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("-0.5s", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        val clickPlus = remember(onAudioDelayChange, audioDelay) {
                            { onAudioDelayChange(audioDelay + 0.5) }
                        }
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF333333)).clickable(onClick = clickPlus).padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("+0.5s", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // Reset sends a constant, so it is keyed only on the callback. It turns
                        // red only while there is an offset, but it can still be tapped when
                        // already synced.
                        val clickReset = remember(onAudioDelayChange) {
                            { onAudioDelayChange(0.0) }
                        }
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (audioDelay == 0.0) Color(0xFF3F3F46) else Color(0xFFDC2626)).clickable(onClick = clickReset).padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Reset", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Any decoderMode other than exactly "HW", including "hw" or an empty string, is
                // shown as software decoding.
                SelectorCard("HW / SW Decoder", if (decoderMode == "HW") "HW · Hardware acceleration" else "SW · Software decoding", false, onToggleDecoder)
                Spacer(Modifier.height(10.dp))
                // The preset string is shown as given. Cycling to the next preset is left entirely
                // to onCycleEqualizer.
                SelectorCard("Equalizer", equalizerPreset, false, onCycleEqualizer)
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
