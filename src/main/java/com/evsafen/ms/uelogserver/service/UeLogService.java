/*
 * Reads a whole log file, splits it into JSON strings with a native decoder, and returns each
 * entry's integer "log_id" in order. Any read, decode or parse failure is printed and yields null
 * instead of an array.
 */
package com.evsafen.ms.uelogserver.service;

import java.io.File;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class UeLogService {

    public static int[] readLogIds(String filePath) {
        // The source is closed when the try block exits.
        try (BufferedSource buffer = Okio.buffer(Okio.source(new File(filePath)))) {
            byte[] bytes = buffer.readByteArray();
            String[] jsonStrings = xlogBlockDecode(bytes, bytes.length);
            int[] results = new int[jsonStrings.length];
            for (int i = 0; i < jsonStrings.length; i++) {
                JSONObject result = new JSONObject(jsonStrings[i]);
                // getInt throws when the key is missing or not numeric, and this makes the whole
                // file return null.
                results[i] = result.getInt("log_id");
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static native String[] xlogBlockDecode(byte[] data, int length);
}
