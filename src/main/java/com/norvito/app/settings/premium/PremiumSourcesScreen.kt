/*
 * Shows a settings screen where the user enters an access code for Premium sources, submits it for
 * checking, and can lock access again. The composable reads the saved code and unlock flag from
 * PremiumAccessStore once, when it enters composition, and keeps them in remembered state together
 * with a status line and a saving flag. It writes back only through the store's saveCode and clear
 * calls. A save runs in a coroutine tied to the screen's composition, and its result updates the
 * state the card reads.
 */
package com.norvito.app.settings.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import kotlinx.coroutines.launch

/**
 * onBackClick is passed straight to the header, and the screen itself never navigates.
 */
@Composable
fun PremiumSourcesScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Because of remember, these store reads run only on the first composition. Changes made to
    // the store elsewhere are not picked up until the screen leaves composition and enters it
    // again.
    var codeInput by remember { mutableStateOf(PremiumAccessStore.savedCode(context)) }
    var isUnlocked by remember { mutableStateOf(PremiumAccessStore.isUnlocked(context)) }
    // The opening message is chosen from isUnlocked as read at that first composition, so a device
    // that is already unlocked starts with the unlocked text.
    var statusMessage by remember {
        mutableStateOf(
            if (isUnlocked) {
                "Premium sources are unlocked on this device."
            } else {
                "Enter your access code to enable Premium sources."
            }
        )
    }
    // Set for the whole time a check is running, and read both by the click guard and by the
    // button label.
    var isSaving by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            SettingsHeader(
                title = "Premium Sources",
                onBackClick = onBackClick
            )
        }

        item {
            Text(
                text = "Premium source access is code-gated. Deflicks checks the access code before private Premium sources are retrieved, and the Flim Lens Premium tray stays locked until that check succeeds.",
                color = Color.Gray,
                fontSize = 19.sp
            )
        }

        item {
            // Status, input and actions share one card, so the heading colour, the message and the
            // Lock button all follow the same isUnlocked and statusMessage state.
            SettingsCard {
                Text(
                    text = if (isUnlocked) "Unlocked" else "Locked",
                    color = if (isUnlocked) Color(0xFF32D74B) else Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = statusMessage,
                    color = Color.Gray,
                    lineHeight = 19.sp
                )

                Spacer(Modifier.height(14.dp))

                OutlinedTextField(
                    value = codeInput,
                    onValueChange = {
                        codeInput = it
                        statusMessage = "Save the code to update access."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Enter access code") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Color(0xFFE50914),
                        unfocusedBorderColor = Color.DarkGray,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    )
                )

                Spacer(Modifier.height(12.dp))

                Button(
                    onClick = {
                        if (isSaving) return@Button
                        isSaving = true
                        statusMessage = "Checking code..."
                        scope.launch {
                            // The code is sent exactly as typed, including an empty string or
                            // surrounding spaces. Any trimming or validation is left to saveCode.
                            val result = PremiumAccessStore.saveCode(
                                context = context,
                                code = codeInput
                            )
                            // isUnlocked is replaced rather than combined with its old value, so a
                            // failed check shows Locked even if the device was unlocked before.
                            isUnlocked = result.success
                            // A message from the result always wins, and the fallback text is used
                            // only when it is null. For example, success=false with a null message
                            // shows "This code is not valid."
                            statusMessage = result.message ?: if (result.success) {
                                "Premium sources are unlocked on this device."
                            } else {
                                "This code is not valid."
                            }
                            // Cleared after the status is set, so the label switches back from
                            // "Checking..." together with the new result text.
                            isSaving = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE50914),
                        contentColor = Color.White
                    )
                ) {
                    Text(if (isSaving) "Checking..." else "Save Code")
                }

                // The Lock action appears only while unlocked. It resets the field and the flag
                // locally instead of reading the store again.
                if (isUnlocked) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = {
                            PremiumAccessStore.clear(context)
                            codeInput = ""
                            isUnlocked = false
                            statusMessage = "Premium sources are locked again."
                        }
                    ) {
                        Text("Lock Premium")
                    }
                }
            }
        }

        item {
            Text(
                text = "Only people with the correct code can unlock Premium retrieval. This gate is meant for Premium-only extractor access, not a redesign of the public Streams screen.",
                color = Color.Gray,
                fontSize = 16.sp
            )
        }
    }
}
