package app.installreferrer;

import android.os.Bundle;

/**
 * Install referrer details read from a Bundle.
 */
public class ReferrerDetails {
    private static final String KEY_GOOGLE_PLAY_INSTANT = "google_play_instant";
    private static final String KEY_INSTALL_BEGIN_TIMESTAMP_SECONDS =
            "install_begin_timestamp_seconds";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_REFERRER_CLICK_TIMESTAMP_SECONDS =
            "referrer_click_timestamp_seconds";

    private final Bundle bundle;

    /**
     * The bundle is kept as given; every getter reads from it directly.
     */
    public ReferrerDetails(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @return Whether the install was a Google Play instant app.
     */
    public boolean isGooglePlayInstant() {
        // A missing key reads as false.
        return bundle.getBoolean(KEY_GOOGLE_PLAY_INSTANT);
    }

    /**
     * @return Install begin timestamp in seconds.
     */
    public long getInstallBeginTimestampSeconds() {
        // A missing key reads as 0, so 0 cannot be told apart from an absent value.
        return bundle.getLong(KEY_INSTALL_BEGIN_TIMESTAMP_SECONDS);
    }

    /**
     * @return Referrer string.
     */
    public String getInstallReferrer() {
        // Returns null when the key is absent.
        return bundle.getString(KEY_INSTALL_REFERRER);
    }

    /**
     * @return Referrer click timestamp in seconds.
     */
    public long getReferrerClickTimestampSeconds() {
        return bundle.getLong(KEY_REFERRER_CLICK_TIMESTAMP_SECONDS);
    }
}
