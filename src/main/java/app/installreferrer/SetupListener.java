package app.installreferrer;

/**
 * Listener for the Install Referrer setup.
 */
public interface SetupListener {
    /**
     * Called once the connection is ready; getInstallReferrer is expected only after this.
     */
    void onSetupFinished();

    /**
     * @param responseCode one of {@link InstallReferrerClient.ResponseCode}
     */
    void onSetupFailed(@InstallReferrerClient.ResponseCode int responseCode);
}
