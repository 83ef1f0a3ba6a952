package com.norvito.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Application class for Debflix.
 * Implements ImageLoaderFactory to configure Coil's memory and disk caches.
 */
class DebflixApplication : Application(), ImageLoaderFactory {

    /**
     * Coil calls this once to build its app-wide singleton loader.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.1) // Use 10% of available memory for cache
                    .build()
            }
            .diskCache {
                // The cap is 96L * 1024 * 1024 = 100,663,296 bytes under cacheDir, which the
                // system may clear when storage runs low.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(96L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false) // Cache images regardless of headers
            .build()
    }
}
