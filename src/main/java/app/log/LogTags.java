package app.log;

/**
 * Tags
 */
public final class LogTags {

    //Job tag
    public static String JOB_TAG = "Job";
    //Net tag
    public static String NET_TAG = "Net";
}
