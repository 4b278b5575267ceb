package com.evsafen.sdk.utils;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Body of a resumed download, read from the local file that holds every part fetched so far.
 */
public class PartialResponseBody extends ResponseBody {
    private final MediaType contentType;
    private final long contentLength;
    private final BufferedSource source;
    private String fileName;

    private PartialResponseBody(MediaType contentType, long contentLength, BufferedSource source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

    /**
     * Wraps an already-open source; contentLength is reported exactly as given and never measured
     * from the source.
     */
    public static PartialResponseBody create(MediaType contentType, long contentLength, BufferedSource source) {
        return new PartialResponseBody(contentType, contentLength, source);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public BufferedSource source() {
        // Returns the same source on every call, so its bytes can be consumed only once.
        return source;
    }
}
