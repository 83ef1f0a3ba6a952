/*
 * Sets up the activity. It installs the splash screen before super.onCreate, checks for an app
 * update, draws edge to edge behind transparent dark system bars, and hosts NorvitoApp in Compose.
 * onResume repeats the update check only after the interval has passed since the last stamped
 * check.
 */
package com.norvito.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.norvito.app.update.UpdateManager

class MainActivity : ComponentActivity() {
    /**
     * This is an instance field, so a recreated activity starts from zero and onCreate checks
     * again.
     */
    private var lastUpdateCheckAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        checkForAppUpdate()

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        setContent {
            NorvitoApp()
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate has already stamped the time, so the first onResume after launch skips. If a
        // check ran at 12:00, a resume at 12:10 skips and one at 12:31 checks again.
        if (
            lastUpdateCheckAt == 0L ||
            System.currentTimeMillis() - lastUpdateCheckAt >= UPDATE_RECHECK_INTERVAL_MS
        ) {
            checkForAppUpdate()
        }
    }

    private fun checkForAppUpdate() {
        // The time is stamped before the call, so the interval counts from each attempt whatever
        // its result.
        lastUpdateCheckAt = System.currentTimeMillis()
        UpdateManager.checkForUpdate(this)
    }

    private companion object {
        const val UPDATE_RECHECK_INTERVAL_MS = 30 * 60 * 1000L
    }
}
