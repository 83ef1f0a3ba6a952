/*
 * Wraps an OkHttp ResponseBody so that reading fails once more than maxBytes have come from the
 * delegate. Content type and length pass through unchanged, and only the source is replaced by a
 * counting one.
 */
package com.norvito.app.network

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.io.IOException

internal class SizeLimitedResponseBody(
    private val delegate: ResponseBody,
    private val maxBytes: Long,
) : ResponseBody() {
    /**
     * The source is built lazily and then reused, so the running count spans every source() call.
     */
    private val limitedSource by lazy {
        object : ForwardingSource(delegate.source()) {
            private var totalRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read > 0) {
                    totalRead += read
                    // The check runs after the bytes reach the sink. With maxBytes 100, reads of
                    // 64 and 64 reach 128 and throw, and the end-of-stream value -1 is never
                    // counted.
                    if (totalRead > maxBytes) {
                        throw IOException("Provider response exceeded the safe Android limit")
                    }
                }
                return read
            }
        }.buffer()
    }

    override fun contentType() = delegate.contentType()
    override fun contentLength() = delegate.contentLength()
    override fun source(): BufferedSource = limitedSource
}
