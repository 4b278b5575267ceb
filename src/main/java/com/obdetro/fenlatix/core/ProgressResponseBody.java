/*
 * Wraps an OkHttp ResponseBody so that reading its source reports the running byte count to a
 * ProgressListener; length and type come from the wrapped body.
 */
package com.obdetro.fenlatix.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody originalBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;
    private long totalBytes;

    public ProgressResponseBody(ResponseBody originalBody, ProgressListener listener) {
        this.originalBody = originalBody;
        this.listener = listener;
        this.totalBytes = originalBody.contentLength();
    }

    /**
     * Takes an explicit total for when the body's contentLength is -1, meaning unknown.
     */
    public ProgressResponseBody(ResponseBody originalBody, ProgressListener listener, long totalBytes) {
        this.originalBody = originalBody;
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override
    public long contentLength() {
        return originalBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Wrapped once and then reused, so the running count is not reset between calls.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(originalBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // A read of -1 at end of stream adds nothing but still notifies; reads of 8192,
                // 1000 and then -1 report 8192, 9192 and 9192.
                totalRead += (bytesRead != -1) ? bytesRead : 0;
                listener.onProgress(totalRead, totalBytes);
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }
}
