/*
 * Base for detecting the device's Android ROM: subclasses answer isCurrentRom and getVersion from
 * system properties read through getProp, which runs the getprop command and keeps its first
 * output line. romName only serves as the log tag when that read fails.
 */
package com.obdetro.react.utils.rom;

import com.evsafen.sdk.utils.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class BaseRom {
    protected String romName = "MoblieRom";

    abstract public boolean isCurrentRom();

    abstract public String getVersion();

    /**
     * Returns null when the command cannot run, and also when it prints nothing, since readLine
     * gives null at end of stream.
     */
    public String getProp(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            LogManager.logError(romName, "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogManager.logKeyValue("com.error.rom.util", e.toString());
                }
            }
        }
        return line;
    }

}
