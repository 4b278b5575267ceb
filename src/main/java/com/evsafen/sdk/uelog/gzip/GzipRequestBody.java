/*
 * Wraps an OkHttp request body so that its bytes are gzip-compressed as they are written to the
 * request.
 */
package com.evsafen.sdk.uelog.gzip;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class GzipRequestBody {
    /**
     * 包装请求体，写出时进行 gzip 压缩，压缩后长度未知
     */
    public static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The GzipSink compresses into the real sink; closing the buffer flushes the last
                // compressed bytes and the gzip trailer, so without close the stream would be left
                // incomplete.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }

            @Override
            public long contentLength() {
                // -1 tells OkHttp the length is unknown, since the compressed size exists only
                // after writing.
                return -1;
            }
        };
    }
}
