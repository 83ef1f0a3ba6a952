/*
 * Checks a JSON endpoint for a newer build, offers it in a custom dialog and, if the user accepts,
 * downloads the APK and hands it to the system package installer. checkForUpdate does the request
 * on an IO coroutine and switches to the main thread only for UI work. A higher remote versionCode
 * with a non-blank apkUrl leads to showUpdateDialog, whose Update button calls
 * downloadAndInstallApk, which calls installApk once the file is written. Every stage works on the
 * same Activity, which supplies the views, toasts, download directory and intent launches, and
 * nothing is shared between calls except the constant endpoint.
 */
package com.norvito.app.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.norvito.app.BuildConfig
import com.norvito.app.network.serviceUrl
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UpdateManager {
    private const val TAG = "UpdateManager"
    /**
     * Built once, when the object is first used, and reused by every check.
     */
    private val VERSION_CHECK_URL = serviceUrl("https://updates.example/api/app-version")

    /**
     * Fetches the latest version info and offers an update when the remote version is newer.
     */
    fun checkForUpdate(activity: Activity, manualCheck: Boolean = false) {
        // The blocking HTTP work runs on the IO dispatcher, and each UI step below switches to
        // Main with withContext, because views and toasts must be touched on the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val url = URL(VERSION_CHECK_URL)
                val connection = url.openConnection() as HttpURLConnection
                // Five-second limits on both connect and read keep a slow server from holding the
                // check open for long.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"

                // Only a 200 response is parsed; any other status is treated as a failed check and
                // goes to the else branch.
                if (connection.responseCode == 200) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(responseText)

                    // A missing versionCode reads as 0, so it never exceeds a valid positive local
                    // code and no dialog appears.
                    val remoteVersionCode = json.optInt("versionCode", 0)
                    val remoteVersionName = json.optString("latestVersion", "")
                    val apkUrl = json.optString("apkUrl", "")
                    val changelog = json.optString("changelog", "Bug fixes and stability improvements.")
                    val currentVersionCode = BuildConfig.VERSION_CODE

                    Log.d(TAG, "Current versionCode: $currentVersionCode, Remote versionCode: $remoteVersionCode")

                    withContext(Dispatchers.Main) {
                        // Both conditions must hold: a remote code of 42 against a local 41 with a
                        // non-blank apkUrl shows the dialog, while a remote code of 41 or a blank
                        // URL falls to the up-to-date branch.
                        if (remoteVersionCode > currentVersionCode && apkUrl.isNotBlank()) {
                            showUpdateDialog(activity, remoteVersionName, changelog, apkUrl)
                        } else {
                            // Automatic checks stay silent when nothing is newer; only a
                            // user-triggered check reports the result.
                            if (manualCheck) {
                                Toast.makeText(activity, "🎉 Debflix is up to date! (v${BuildConfig.VERSION_NAME})", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    if (manualCheck) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(activity, "Unable to check for updates right now.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Timeouts, malformed JSON and connection errors all end up here, and again only a
                // manual check shows the message to the user.
                Log.e(TAG, "Failed to check for app update: ${e.message}")
                if (manualCheck) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(activity, "Check update error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun showUpdateDialog(activity: Activity, version: String, changelog: String, apkUrl: String) {
        // The activity may have finished while the request was running, and showing a dialog on a
        // finished or destroyed activity fails, so the dialog is skipped.
        if (activity.isFinishing || activity.isDestroyed) return

        // 1. Premium Glass Capsule Container
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding, radii, margins and sizes in this dialog are raw pixel values, not
            // density-scaled units.
            setPadding(56, 48, 56, 48)
            
            val glassBg = GradientDrawable().apply {
                setColor(Color.parseColor("#EE09090B"))
                cornerRadius = 64f
                setStroke(2, Color.parseColor("#33FFFFFF"))
            }
            background = glassBg
        }

        // 2. Title
        val title = TextView(activity).apply {
            text = "🚀 New Update Ready"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
        }
        container.addView(title)

        // 3. Version Pill Badge
        val versionBadge = TextView(activity).apply {
            text = "  v$version  "
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#FCA5A5"))
            
            val badgeBg = GradientDrawable().apply {
                setColor(Color.parseColor("#44DC2626"))
                cornerRadius = 24f
                setStroke(1, Color.parseColor("#66DC2626"))
            }
            background = badgeBg
            
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 16
            params.bottomMargin = 20
            layoutParams = params
        }
        container.addView(versionBadge)

        // 4. Scrollable Changelog Container
        val scrollView = ScrollView(activity).apply {
            // A fixed height of 260 keeps a long changelog scrolling inside this box instead of
            // stretching the dialog.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                260
            )
            params.bottomMargin = 28
            layoutParams = params
            
            val inputBg = GradientDrawable().apply {
                setColor(Color.parseColor("#66000000"))
                cornerRadius = 28f
                setStroke(1, Color.parseColor("#22FFFFFF"))
            }
            background = inputBg
            setPadding(28, 20, 28, 20)
        }

        val changelogText = TextView(activity).apply {
            text = changelog
            textSize = 13f
            setTextColor(Color.parseColor("#E4E4E7"))
            setLineSpacing(6f, 1.0f)
        }
        scrollView.addView(changelogText)
        container.addView(scrollView)

        // 5. Premium Action Buttons Row
        val buttonLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        val laterBtn = Button(activity).apply {
            text = "Later"
            setTextColor(Color.parseColor("#E4E4E7"))
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            val btnBg = GradientDrawable().apply {
                setColor(Color.parseColor("#22FFFFFF"))
                cornerRadius = 28f
            }
            background = btnBg
            // Width 0 with weight 1 on both buttons splits the row into equal halves; the 12-pixel
            // right and left margins leave a 24-pixel gap between them.
            val params = LinearLayout.LayoutParams(0, 120, 1f)
            params.rightMargin = 12
            layoutParams = params
        }

        val updateBtn = Button(activity).apply {
            text = "Update Now"
            setTextColor(Color.WHITE)
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            val btnBg = GradientDrawable().apply {
                setColor(Color.parseColor("#DC2626"))
                cornerRadius = 28f
            }
            background = btnBg
            val params = LinearLayout.LayoutParams(0, 120, 1f)
            params.leftMargin = 12
            layoutParams = params
        }

        buttonLayout.addView(laterBtn)
        buttonLayout.addView(updateBtn)
        container.addView(buttonLayout)

        // Build AlertDialog
        val builder = AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(true)

        val dialog = builder.create()
        // Making the window background transparent lets the container's rounded GradientDrawable
        // define the dialog's visible shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        laterBtn.setOnClickListener {
            dialog.dismiss()
        }

        // The prompt is closed before the download starts because downloadAndInstallApk opens its
        // own progress dialog.
        updateBtn.setOnClickListener {
            dialog.dismiss()
            downloadAndInstallApk(activity, apkUrl, version)
        }

        dialog.show()
    }

    /**
     * Shows a progress dialog, downloads the APK on an IO coroutine into the app's external
     * Downloads directory, then calls installApk on the main thread; on any failure it closes the
     * dialog and shows the error.
     */
    private fun downloadAndInstallApk(activity: Activity, apkUrl: String, version: String) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 48, 56, 48)
            
            val glassBg = GradientDrawable().apply {
                setColor(Color.parseColor("#EE09090B"))
                cornerRadius = 64f
                setStroke(2, Color.parseColor("#33FFFFFF"))
            }
            background = glassBg
        }

        val downloadTitle = TextView(activity).apply {
            text = "Downloading Update..."
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
        }
        container.addView(downloadTitle)

        val statusText = TextView(activity).apply {
            text = "Downloading Debflix v$version"
            textSize = 13f
            setTextColor(Color.parseColor("#A1A1AA"))
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 8
            params.bottomMargin = 28
            layoutParams = params
        }
        container.addView(statusText)

        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            
            val backgroundFill = GradientDrawable().apply {
                setColor(Color.parseColor("#33FFFFFF"))
                cornerRadius = 16f
            }
            val foregroundFill = GradientDrawable().apply {
                setColor(Color.parseColor("#DC2626"))
                cornerRadius = 16f
            }
            val progressDrawable = LayerDrawable(arrayOf<Drawable>(backgroundFill, ScaleDrawable(foregroundFill, android.view.Gravity.START, 1f, -1f)))
            id = android.R.id.progress
            this.progressDrawable = progressDrawable
            
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                24
            )
            layoutParams = params
        }
        container.addView(progressBar)

        val percentageText = TextView(activity).apply {
            text = "0%"
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#FCA5A5"))
            gravity = android.view.Gravity.END
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 16
            layoutParams = params
        }
        container.addView(percentageText)

        // Not cancelable, so the progress dialog stays up until the download ends and is dismissed
        // by one of the two paths below.
        val builder = AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(false)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        GlobalScope.launch(Dispatchers.IO) {
            try {
                var currentUrl = apkUrl
                var redirectCount = 0
                var connection: HttpURLConnection? = null
                var responseCode = 0

                // Follows 301, 302, 307 and 308 responses by reading Location and retrying. After
                // five followed redirects, or when Location is absent, the loop stops with the
                // redirect status, which then fails the HTTP_OK check below.
                do {
                    val url = URL(currentUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
                    connection.instanceFollowRedirects = true
                    
                    responseCode = connection.responseCode
                    
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == 307 || responseCode == 308) {
                        
                        val newUrl = connection.getHeaderField("Location")
                        if (newUrl != null && redirectCount < 5) {
                            currentUrl = newUrl
                            redirectCount++
                            continue
                        }
                    }
                    break
                } while (true)

                // Anything other than 200 after the redirect loop, including a redirect that was
                // not followed, becomes an exception and is reported by the catch block.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server returned HTTP $responseCode")
                }

                // contentLength is -1 when the server sends no length; the progress check below
                // relies on that value.
                val totalBytes = connection.contentLength
                val fileName = "Debflix-v$version.apk"
                val targetDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val targetFile = File(targetDir, fileName)

                // The file name depends only on the version, so a copy left over from an earlier
                // download of the same version is removed first.
                if (targetFile.exists()) {
                    targetFile.delete()
                }

                val inputStream = connection.inputStream
                val outputStream = FileOutputStream(targetFile)
                val buffer = ByteArray(4096)
                var read: Int
                var downloadedBytes = 0L

                // Both streams and the connection are released when a read or write fails too.
                try {
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                        downloadedBytes += read

                        // With an unknown length the bar and percentage stay at 0% until the
                        // download completes.
                        if (totalBytes > 0) {
                            // downloadedBytes is a Long, so the multiplication happens in Long and
                            // does not overflow for large files, and multiplying before dividing
                            // keeps precision: 500,000 of 2,000,000 bytes gives 100 * 500000 /
                            // 2000000 = 25.
                            val progress = (100 * downloadedBytes / totalBytes).toInt()
                            // This switches to Main once for every 4096-byte buffer read.
                            withContext(Dispatchers.Main) {
                                progressBar.progress = progress
                                percentageText.text = "$progress%"
                            }
                        }
                    }

                    outputStream.flush()
                } finally {
                    outputStream.close()
                    inputStream.close()
                    connection.disconnect()
                }

                // Reached only after the loop, the flush and the cleanup have finished, so the
                // file is complete before the installer sees it.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    installApk(activity, targetFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}")
                // Dismissing here as well means the non-cancelable dialog cannot stay on screen
                // after a failure.
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    Toast.makeText(activity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Runs on the main thread. It shares the file through a FileProvider content URI and starts
     * the package installer, first sending the user to the unknown-sources setting when the app is
     * not yet allowed to install packages.
     */
    private fun installApk(activity: Activity, file: File) {
        try {
            if (!file.exists()) {
                Toast.makeText(activity, "APK file not found.", Toast.LENGTH_SHORT).show()
                return
            }

            // The authority must match a FileProvider declared in the manifest; if it does not,
            // this call throws and the catch block reports it.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )

            // From Android 8.0 the app needs per-app permission to request installs, and
            // canRequestPackageInstalls reports whether the user has granted it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(activity, "Allow Debflix to install updates, then tap Update again.", Toast.LENGTH_LONG).show()
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                    // Returns without installing, and the downloaded file stays in place; the user
                    // has to start the update again after granting the permission.
                    return
                }
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which belongs to this
                // app's FileProvider.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch installer: ${e.message}")
            Toast.makeText(activity, "Failed to launch installer: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
