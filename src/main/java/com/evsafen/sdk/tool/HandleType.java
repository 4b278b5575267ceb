package com.evsafen.sdk.tool;

/**
 * How the monitor backend aggregates a metric; getDesc() is the name written to "handleType".
 */
public enum HandleType {
    /**
     * The desc strings are the wire values. Renaming a constant does not change them; changing a
     * desc does.
     */
    Gauge("gauge"), Counter("counter"), Stats("stats");

    private final String desc;

    HandleType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
