package com.evsafen.sdk.cutandroll;

import java.io.InputStream;

/**
 * One queued write for the dir named {@code name}: type 1 appends {@code data} as a record, type 3
 * closes the dir's current file, any other type writes {@code stream} as one record.
 */
public class CRWriteTask {
    static final int TYPE_BYTES = 1;
    static final int TYPE_CLOSE = 3;

    final String name;
    final int type;
    final byte[] data;
    /**
     * Not final: for stream writes it is set after construction.
     */
    InputStream stream;

    CRWriteTask(String name, int type, byte[] data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }
}
