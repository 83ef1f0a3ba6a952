/*
 * Runs premium validation for the profile screen and writes the outcome into the caller's Compose
 * state: after saveCode returns it clears the loading flag, mirrors success into isUnlocked and
 * shows a long toast, preferring the server's message over a fixed fallback.
 */
package com.norvito.app.settings.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norvito.app.settings.premium.PremiumAccessStore

internal suspend fun runPremiumUnlock(
    context: Context,
    premiumCode: MutableState<String>,
    userEmail: MutableState<String>,
    isLoading: MutableState<Boolean>,
    isUnlocked: MutableState<Boolean>
) {
    val result = PremiumAccessStore.saveCode(context, premiumCode.value, userEmail.value)
    isLoading.value = false
    isUnlocked.value = result.success
    Toast.makeText(context, result.message ?: if (result.success) "Premium Unlocked!" else "Validation Failed", Toast.LENGTH_LONG).show()
}
