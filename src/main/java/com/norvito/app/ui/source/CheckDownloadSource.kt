package com.norvito.app.ui.source

import android.content.Context
import android.widget.Toast
import com.norvito.app.model.StreamSource

/** Prepares the source and enqueues its download, or tells the user the link is unavailable. */
suspend fun checkDownloadSource(context: Context, source: StreamSource) {
  // Shown before the suspending preparation, so the user gets feedback while it runs.
  Toast.makeText(context, "Checking download...", Toast.LENGTH_SHORT).show()
  // Null means the link could not be prepared, and nothing is enqueued.
  val ready = prepareDownloadSource(source)
  if (ready == null) {
    Toast.makeText(
      context,
      "This direct link is unavailable. Try another Direct source.",
      Toast.LENGTH_LONG,
    ).show()
  } else {
    enqueueSourceDownload(context, ready)
  }
}
