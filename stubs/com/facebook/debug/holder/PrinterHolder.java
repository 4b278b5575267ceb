// Stand-in for React Native's PrinterHolder (0.63 fork): holds the Printer the app installs.
package com.facebook.debug.holder;

public class PrinterHolder {
    /**
     * The printer is null until setPrinter is called, and setPrinter(null) stores null, unlike
     * React Native, which falls back to a no-op printer in both cases.
     */
    private static Printer printer;

    public static void setPrinter(Printer p) {
        printer = p;
    }

    public static Printer getPrinter() {
        return printer;
    }
}
