/*
 * Tests the source loading and download helpers directly, without UI, against the stub server. It
 * covers the view model's premium provider scan, the repository's per-provider lookups and quality
 * variant resolution, and the download helpers. Those helpers probe a link, then either enqueue it
 * with the Android DownloadManager or refuse it with a toast. Enqueued downloads are read back
 * through Robolectric's DownloadManager shadow, and each test clears the request log first.
 */
package com.norvito.app.ui.source

import android.app.Application
import android.app.DownloadManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvito.app.repository.SourceRepository
import com.norvito.app.stubs.StubServer
import com.norvito.app.viewmodel.SourceViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SourceRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each access reads the current shadow of the system DownloadManager.
     */
    private val downloads get() = shadowOf(context.getSystemService(DownloadManager::class.java))

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.clearRequests()
    }

    /**
     * The index is the order in which the request was enqueued, starting from 0.
     */
    private fun enqueuedUrl(index: Long) = shadowOf(downloads.getRequest(index)).uri.toString()

    @Test
    fun premiumProvidersLoadBehindTheGate() {
        val vm = SourceViewModel(context)
        // With the premium gate open, the scan must reach each premium provider listed below as
        // well as MediaFusion.
        vm.loadSources("movie", 9101, 0, 0, premiumUnlocked = true)
        val premium = listOf(3, 7, 8, 11, 14, 18, 20, 27).map { "Premium Source $it" } + "MediaFusion"
        val deadline = System.currentTimeMillis() + 20_000
        // The loop drains the main looper every 20 ms until every expected addon appears, or 20
        // seconds pass.
        while (!vm.sources.value.map { it.addon }.containsAll(premium) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Scanning is cancelled so that no provider work keeps running after the assertions.
        vm.cancelScanning()
        // The failure message lists the addons that did arrive, which shows which provider was
        // missing.
        assertTrue(vm.sources.value.map { it.addon }.toString(), vm.sources.value.map { it.addon }.containsAll(premium))
        val paths = StubServer.requests().map { it.path }.toSet()
        assertTrue(paths.containsAll(listOf("/api/videasy", "/api/desiflix", "/api/vegamovies", "/api/android-provider8", "/api/android-playimdb")))
        val premium7 = vm.sources.value.first { it.addon == "Premium Source 7" }
        assertEquals(listOf("Hindi", "English"), premium7.audioTracks.map { it.name })
    }

    @Test
    fun qualityVariantResolvesToACineSource() = runBlocking {
        val repository = SourceRepository()
        val source = repository.getSources("movie", 9101, 0, 0, provider = "11").getOrThrow().single()
        val variant = source.qualityVariants.first { it.quality == "1080p" }
        val resolved = repository.resolveQualityVariant(source, variant).getOrThrow()
        // A resolved variant gets an id prefixed with "cine:" and takes the codec, size and
        // Referer header from the variant's answer.
        assertEquals("cine:${variant.id}", resolved.id)
        assertTrue(resolved.streamUrl.endsWith("/media/premium11-1080.mp4"))
        assertEquals("x264" to "3.8 GB", resolved.codec to resolved.size)
        assertTrue(resolved.proxyHeaders.containsKey("Referer"))
    }

    @Test
    fun sourceDownloadProbesTheLinkAndEnqueuesItButRefusesANonDirectOne() = runBlocking {
        val repository = SourceRepository(context)
        val direct = repository.getSources("movie", 9103, 0, 0, provider = "27").getOrThrow().single()
        checkDownloadSource(context, direct)
        val probe = StubServer.requests().last { it.path == "/media/premium27-1080.mp4" }
        // The download first probes the link with a range for the first 2048 bytes, and only then
        // enqueues it.
        assertEquals("bytes=0-2047", probe.headers["range"])
        assertEquals(1, downloads.requestCount)
        assertEquals(direct.streamUrl, enqueuedUrl(0))

        val embed = repository.getSources("movie", 9103, 0, 0, provider = "14").getOrThrow().single()
        checkDownloadSource(context, embed)
        // The provider 14 source is not a direct link, so nothing more is enqueued and the count
        // stays at 1.
        assertEquals(1, downloads.requestCount)
        assertEquals("This direct link is unavailable. Try another Direct source.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun episodeDownloadBehindTheGateResolvesASourceAndEnqueuesIt() = runBlocking {
        // The arguments are season 1, episode 2, then the show's title and year.
        val source = resolveBestDownloadSource(context, "tv", 9201, 1, 2, "Tidewater", "2024")!!
        // Provider 18 is asked first and answers with a direct link.
        assertEquals("Premium Source 18", source.addon)
        assertTrue(StubServer.requests().any { it.path == "/api/desiflix" && it.query["episode"] == "2" })
        // With showResult false, no result toast is shown, and the return value reports whether
        // the download was enqueued.
        assertTrue(enqueueSourceDownload(context, source, showResult = false))
        assertEquals(source.streamUrl, enqueuedUrl(0))
    }
}
