/*
 * Checks that the playback preferences store reads back only the values it accepts. A player or
 * decoder name it does not recognise reads back as the default, while a recognised one reads back
 * unchanged. Each write goes through the same application context as the read that follows it.
 */
package com.norvito.app.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.settings.playback.PlaybackPreferencesStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlaybackPreferencesStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun unknownStoredValuesFallBackToDefaults() {
        // "VLC" and "GPU" are not accepted names, so the reads below return the defaults "MPV" and
        // "HW". The second pair, "External" and "SW", is accepted and comes back as written.
        PlaybackPreferencesStore.setDefaultPlayer(context, "VLC")
        PlaybackPreferencesStore.setDecoderMode(context, "GPU")
        assertEquals("MPV", PlaybackPreferencesStore.defaultPlayer(context))
        assertEquals("HW", PlaybackPreferencesStore.decoderMode(context))
        PlaybackPreferencesStore.setDefaultPlayer(context, "External")
        PlaybackPreferencesStore.setDecoderMode(context, "SW")
        assertEquals("External", PlaybackPreferencesStore.defaultPlayer(context))
        assertEquals("SW", PlaybackPreferencesStore.decoderMode(context))
    }
}
