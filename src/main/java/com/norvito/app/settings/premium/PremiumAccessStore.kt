/*
 * Keeps premium access state in a private SharedPreferences file as an unlocked flag plus the last
 * code and email entered. saveCode sends the trimmed code and email, with the device's Android ID
 * and model, to a validation call built from the shared Retrofit client. Any exception from that
 * call becomes an unsuccessful result instead of propagating. The readers return false or empty
 * strings until saveCode has stored values, and clear removes every key.
 */
package com.norvito.app.settings.premium

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.norvito.app.network.ApiClient

object PremiumAccessStore {
    private const val PREFS = "norvito_premium_access"
    private const val KEY_UNLOCKED = "premium_unlocked"
    private const val KEY_CODE = "premium_code"
    private const val KEY_EMAIL = "premium_user_email"

    fun isUnlocked(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_UNLOCKED, false)
    }

    fun savedCode(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CODE, "").orEmpty()
    }

    fun savedEmail(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, "").orEmpty()
    }

    suspend fun saveCode(context: Context, code: String, email: String = ""): PremiumAccessResult {
        val cleanedCode = code.trim()
        val cleanedEmail = email.trim()
        // Settings.Secure can return null for ANDROID_ID, so a fixed fallback keeps the request's
        // deviceId non-null.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "android-device"

        val result = runCatching {
            ApiClient.retrofit.create(PremiumAccessApi::class.java).validate(
                PremiumAccessRequest(
                    email = cleanedEmail,
                    code = cleanedCode,
                    deviceId = deviceId,
                    label = Build.MODEL
                )
            )
        }.getOrElse {
            // Validation request failed: the code cannot be confirmed.
            PremiumAccessResult(
                success = false,
                message = "Could not validate this code."
            )
        }

        // Runs on success and failure alike, so a rejected code turns the flag back off while the
        // entered code and email are still stored.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CODE, cleanedCode)
            .putString(KEY_EMAIL, cleanedEmail)
            .putBoolean(KEY_UNLOCKED, result.success)
            .apply()

        return result
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
