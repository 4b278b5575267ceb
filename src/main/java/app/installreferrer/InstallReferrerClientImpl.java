package app.installreferrer;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * The client of Google Play's install-referrer library (com.android.installreferrer), behind this
 * package's API: the same response codes, and the details as the Bundle ReferrerDetails reads.
 */
class InstallReferrerClientImpl extends InstallReferrerClient {
    private final com.android.installreferrer.api.InstallReferrerClient client;

    InstallReferrerClientImpl(Context context) {
        client = com.android.installreferrer.api.InstallReferrerClient.newBuilder(context).build();
    }

    @Override
    public void startConnection(final SetupListener listener) {
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // The library's code is compared and passed on unchanged, because this package's
                // ResponseCode uses the same values.
                if (responseCode == ResponseCode.OK) {
                    listener.onSetupFinished();
                } else {
                    listener.onSetupFailed(responseCode);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A dropped service is reported as a setup failure, so a listener may get
                // onSetupFailed after onSetupFinished.
                listener.onSetupFailed(ResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    @Override
    public void endConnection() {
        client.endConnection();
    }

    @Override
    public boolean isReady() {
        return client.isReady();
    }

    @Override
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        // Call only after setup has finished. A RemoteException from the library call is passed
        // on.
        com.android.installreferrer.api.ReferrerDetails details = client.getInstallReferrer();
        Bundle bundle = new Bundle();
        // These keys must match the ones ReferrerDetails reads from the Bundle.
        bundle.putString("install_referrer", details.getInstallReferrer());
        bundle.putLong("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
        bundle.putLong("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
        bundle.putBoolean("google_play_instant", details.getGooglePlayInstantParam());
        return new ReferrerDetails(bundle);
    }
}
