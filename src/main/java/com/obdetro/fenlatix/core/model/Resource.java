package com.obdetro.fenlatix.core.model;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file inside a package file: length bytes starting at offset of filePath.
 */
public class Resource {
    /** Resource key (url without scheme and query). */
    public final String url;
    public final String md5;
    /**
     * Int offset and length limit a resource to 2^31-1 bytes within the file.
     */
    public final int offset;
    public final int length;
    public final String filePath;
    public final String hybridID;

    public Resource(String url, String md5, int offset, int length, String filePath, String hybridID) {
        this.url = url;
        this.md5 = md5;
        this.offset = offset;
        this.length = length;
        this.filePath = filePath;
        this.hybridID = hybridID;
    }

    public String fingerPrint() {
        // For example "h1:host/a.js md5=abc [0,10]".
        return hybridID + ":" + url + " md5=" + md5 + " [" + offset + "," + length + "]";
    }

    /**
     * A stream over exactly this resource's bytes; null when the package file cannot be read.
     */
    public InputStream createInputStream() {
        // The caller owns the returned stream; closing it closes the package file.
        final FileInputStream in;
        try {
            in = new FileInputStream(filePath);
            // Loops because skip may skip fewer bytes than asked.
            long skip = offset;
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) {
                    // A skip that makes no progress gives up, closes the file and yields null.
                    in.close();
                    return null;
                }
                skip -= n;
            }
        } catch (IOException e) {
            return null;
        }
        return new FilterInputStream(in) {
            // Bytes of this resource not yet read.
            private int left = length;

            @Override
            public int read() throws IOException {
                // After length bytes every read returns -1, even though the file continues.
                if (left <= 0) {
                    return -1;
                }
                int b = super.read();
                if (b >= 0) {
                    left--;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) {
                    return -1;
                }
                // Caps the request at left: with length 10 and 4 already read, asking for 100
                // reads at most 6.
                int n = super.read(b, off, Math.min(len, left));
                if (n > 0) {
                    left -= n;
                }
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long s = super.skip(Math.min(n, left));
                // left only drops by the bytes actually skipped.
                left -= s;
                return s;
            }

            @Override
            public int available() throws IOException {
                // Never reports bytes that lie past this resource.
                return Math.min(super.available(), left);
            }
        };
    }
}
