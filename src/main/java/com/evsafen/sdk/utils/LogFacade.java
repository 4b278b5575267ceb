/*
 * Static facade that routes every log call to one replaceable LogPrinter held in a static field,
 * which starts as a DefaultLogPrinter. Callers use only the static methods. setPrinter swaps the
 * backend for all later calls, for example to a ShopLogPrinter. Each method passes its arguments
 * unchanged to the matching printer method.
 */
package com.evsafen.sdk.utils;

import org.json.JSONObject;

public class LogFacade {

    /**
     * Backend contract: level methods with and without a Throwable, and a raw println that takes
     * an android.util.Log priority. It also has report, logKeyValue, logJson and logRnxMessage,
     * which both shown implementations send to a log store as well as, or instead of, logcat.
     */
    public interface LogPrinter {
        void logKeyValue(String key, String value);
        void d(String tag, String msg, Throwable throwable);
        void w(String tag, String msg, Throwable throwable);
        void e(String tag, String msg, Throwable throwable);
        void d(String tag, String msg);
        void v(String tag, String msg, Throwable throwable);
        void i(String tag, String msg, Throwable throwable);
        void e(String tag, String msg);
        void i(String tag, String msg);
        void v(String tag, String msg);
        void w(String tag, String msg);
        void println(int lv, String tag, String msg);
        void report(String tag, String msg, Throwable throwable);
        void logJson(JSONObject jsonObject);
        void logRnxMessage(String rnx);
    }

    /**
     * One printer serves the whole process; every method below reads this field at call time, so a
     * swap takes effect on the next call.
     */
    private static LogPrinter printer = new DefaultLogPrinter();

    public static LogPrinter getPrinter() {
        return printer;
    }

    public static void setPrinter(LogPrinter printer) {
        LogFacade.printer = printer;
    }

    public static void logError( String tag, String msg, Throwable tr) {
        printer.e(tag, msg, tr);
    }

    public static void logDebug( String tag, String msg, Throwable tr) {
        printer.d( tag, msg, tr);
    }

    public static void logDebug( String tag, String msg) {
        printer.d( tag, msg);
    }

    public static void logError( String tag, String msg) {
        printer.e( tag, msg);
    }

    public static void logInfo( String tag, String msg, Throwable tr) {
        printer.i( tag, msg,tr);
    }

    public static void logInfo( String tag, String msg) {
        printer.i( tag, msg);
    }

    /**
     * Neither shown printer gates report by level: DefaultLogPrinter writes it to UELogHelper and
     * ShopLogPrinter to LogDogReporter.
     */
    public static void logReport( String tag, String msg, Throwable throwable){
        printer.report( tag,msg,throwable);
    };

    public static void logVerbose( String tag, String msg, Throwable tr) {
        printer.v( tag, msg,tr);
    }

    public static void logVerbose( String tag, String msg) {
        printer.v( tag, msg);
    }

    public static void logWarn( String tag, String msg, Throwable tr) {
        printer.w( tag, msg, tr);
    }

    public static void logWarn( String tag, String msg) {
        printer.w( tag, msg);
    }
    /**
     * lv is passed through as is; ShopLogPrinter gates this on enableError whatever the level.
     */
    public static void logPrintln(int lv, String tag,String msg) {
        printer.println(lv, tag,msg);
    }
    /**
     * Stores a key/value pair through the printer's logKeyValue.
     */
    public static void logKeyValue( String key, String value) {
        printer.logKeyValue(key,value);
    }
    /**
     * Like logKeyValue: the message is kept as a key/value pair by the printer.
     */
    public static void log(String key, String value) {
        printer.logKeyValue(key, value);
    }
    public static void logJson( JSONObject jsonObject){
        printer.logJson(jsonObject);
    };
    public static void logMessage( String content){
        // Goes to logRnxMessage, so both shown printers label the content "rnx_msg":
        // DefaultLogPrinter uses it as the logcat tag, ShopLogPrinter as native_key.
        printer.logRnxMessage(content);
    };
}
