package com.bumptech.glide.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The one charset LineReader accepts: journal lines are plain US-ASCII.
 */
class CharsetHolder {
    /**
     * Every journal line is decoded with this, so bytes above 127 do not keep their meaning.
     */
    static final Charset ENCODING = StandardCharsets.US_ASCII;
}
