/*
 * Reads text lines from a byte stream through a fixed-size buffer, splitting on line feed and
 * dropping one carriage return just before it. readLine first scans the buffered bytes between pos
 * and end; if no line feed is found, it copies them into a growing byte output stream and refills
 * until one appears. Reads and close both lock on the stream object, and close nulls the buffer so
 * later reads fail. The constructor accepts only a charset equal to CharsetHolder.ENCODING.
 */
package com.bumptech.glide.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class LineReader implements Closeable {

    private static final byte CARRIAGE_RETURN = 13;

    private static final byte LINE_FEED = 10;

    private final Charset charset;

    private byte buf[];

    private int end;

    private int pos;

    private final InputStream stream;

    public LineReader(InputStream inputStream, Charset charset) {
        this(inputStream, 8192, charset);
    }

    /**
     * Refills the whole buffer from the start; at end of stream it throws EOFException, which
     * readLine passes on to its caller.
     */
    private void fillBuffer() throws IOException {
        int read = this.stream.read(this.buf, 0, this.buf.length);
        if (read == -1) {
            throw new EOFException();
        }
        this.pos = 0;
        this.end = read;
    }

    @Override
    public void close() throws IOException {
        synchronized (this.stream) {
            if (this.buf != null) {
                this.buf = null;
                this.stream.close();
            }
        }
    }

    /**
     * True only after readLine has set end to -1 before a refill; if that refill throws at end of
     * stream, end stays -1.
     */
    public boolean isEndOfStream() {
        return this.end == -1;
    }

    public String readLine() throws IOException {
        String str;
        synchronized (this.stream) {
            if (this.buf == null) {
                throw new IOException("LineReader is closed");
            }
            // pos equal to end means every buffered byte is used, as at the start when both are 0,
            // so the buffer is refilled first.
            if (this.pos >= this.end) {
                fillBuffer();
            }
            // Example: buffer "ab\r\ncd" with pos 0 finds the line feed at 3; byte 2 is a carriage
            // return, so lineEnd is 2, "ab" is returned and pos becomes 4.
            for (int i = this.pos; i != this.end; i++) {
                if (this.buf[i] == LINE_FEED) {
                    // drop a trailing carriage return before the line feed
                    int lineEnd = (i == this.pos || this.buf[i - 1] != CARRIAGE_RETURN) ? i : i - 1;
                    str = new String(this.buf, this.pos, lineEnd - this.pos, this.charset.name());
                    this.pos = i + 1;
                    return str;
                }
            }
            // Sized for the leftover bytes plus 80 bytes of room for the rest of the line.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
                    ((this.end - this.pos) + 80)) {

                @Override
                public String toString() {
                    // The carriage return can end one buffer while its line feed starts the next,
                    // so it is stripped here rather than in the scan below.
                    int i = this.count;
                    if (i > 0 && this.buf[i - 1] == CARRIAGE_RETURN) {
                        i--;
                    }
                    try {
                        return new String(this.buf, 0, i, LineReader.this.charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            while (true) {
                byteArrayOutputStream.write(this.buf, this.pos, this.end - this.pos);
                // Marks the end of stream in advance, so it is still marked if fillBuffer throws.
                this.end = -1;
                fillBuffer();
                for (int i = this.pos; i != this.end; i++) {
                    if (this.buf[i] == LINE_FEED) {
                        // A line feed at pos adds nothing new; the bytes before it were already
                        // written.
                        if (i != this.pos) {
                            byteArrayOutputStream.write(this.buf, this.pos, i - this.pos);
                        }
                        this.pos = i + 1;
                        str = byteArrayOutputStream.toString();
                        return str;
                    }
                }
            }
        }
    }

    public LineReader(InputStream inputStream, int capacity, Charset charset) {
        if (inputStream == null || charset == null) {
            throw new NullPointerException();
        } else if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        } else if (!charset.equals(CharsetHolder.ENCODING)) {
            throw new IllegalArgumentException("Unsupported encoding");
        } else {
            this.stream = inputStream;
            this.charset = charset;
            this.buf = new byte[capacity];
        }
    }
}
