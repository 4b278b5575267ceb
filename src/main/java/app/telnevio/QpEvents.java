package app.telnevio;

import com.evsafen.rxbus.TagRegistry;

/**
 * RxBus codes of one package update round (posted by TelneVioRegistry, awaited by
 * QpWaitingUpdater). QP_INFO_DOWNLOADING carries [wait time in ms].
 */
public class QpEvents {
    public static final int QP_INFO_READY = TagRegistry.register("QP_INFO_READY");
    /**
     * Posted when packages remain to download. Its list holds TelneVioRegistry.DOWNLOAD_WAIT_MS.
     */
    public static final int QP_INFO_DOWNLOADING = TagRegistry.register("QP_INFO_DOWNLOADING");
    public static final int QP_INFO_FAILED = TagRegistry.register("QP_INFO_FAILED");
    /**
     * Carries the package whose finish ended the round.
     */
    public static final int QP_DOWNLOAD_SUCCESS = TagRegistry.register("QP_DOWNLOAD_SUCCESS");
    public static final int QP_DOWNLOAD_FAILED = TagRegistry.register("QP_DOWNLOAD_FAILED");
}
