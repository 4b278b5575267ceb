package app.event.update.qp;

import com.evsafen.rxbus.TagRegistry;

/**
 * RxBus codes of the package update progress shown on the splash. PROGRESS carries
 * [percent, finished], STATUS carries [status code].
 */
public class TelneVioEvent {
    public static final int PROGRESS = TagRegistry.register("TELNEVIO_PROGRESS");
    public static final int STATUS = TagRegistry.register("TELNEVIO_STATUS");
    /**
     * No payload. Posted when nothing is left to download, or on any failure.
     */
    public static final int COMPLETE = TagRegistry.register("TELNEVIO_COMPLETE");
}
