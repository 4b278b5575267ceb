package app.installreferrer;

import android.content.Context;
import android.os.RemoteException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Client for the install referrer service.
 */
public abstract class InstallReferrerClient {
    /**
     * Response codes for an InstallReferrer API call.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResponseCode {
        /** Success */
        int OK = 0;

        /**
         * Non-zero codes are failures passed to SetupListener.onSetupFailed.
         */
        int SERVICE_UNAVAILABLE = 1;

        int FEATURE_NOT_SUPPORTED = 2;

        int DEVELOPER_ERROR = 3;

        /**
         * The only negative code.
         */
        int SERVICE_DISCONNECTED = -1;
    }

    /**
     * Connects to the install referrer service.
     */
    public abstract void startConnection(SetupListener onConnectedListener);

    /**
     * Closes the connection.
     */
    public abstract void endConnection();

    /**
     * Returns whether the client is in a ready state.
     */
    public abstract boolean isReady();

    /**
     * Returns install referrer details.
     */
    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    /**
     * Creates a new Builder.
     */
    public static Builder newBuilder(Context context) {
        // The context is not checked here; a null context is only rejected when build is called.
        return new Builder(context);
    }

    /**
     * Builder for InstallReferrerClient.
     */
        public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Builds the install referrer client instance.
         *
         * @return The install referrer client instance.
         * @throws IllegalArgumentException if the context is null.
         */
        public InstallReferrerClient build() {
            // Rejects a null context at build time, so a client is never created without one.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // Every build call returns a new, separate client.
            return new InstallReferrerClientImpl(context);
        }
    }
}
