package es.zaltaren.sdk.configuration;

import es.zaltaren.sdk.communication.remote.http.AuthSession;

/**
 * The SDK's settings that the app changes: the credentials of the organization's account.
 */
public class ZaltarenSdkConfiguration {
    private final AuthSession authSession;
    private volatile boolean saveDebugLogs = false;
    private volatile boolean prioritizeIndoorOverGps = false;

    public ZaltarenSdkConfiguration(AuthSession authSession) {
        this.authSession = authSession;
    }

    /**
     * Stores the API key and its secret for the next logins. False when they can't be used (no
     * key); the server checks them at the first request.
     */
    public boolean setApiKey(String key, String secret) {
        if (key == null || secret == null) {
            return false;
        }
        authSession.setApiKey(key, secret);
        return authSession.hasCredentials();
    }

    public boolean setUserPassword(String user, String password) {
        if (user == null || password == null) {
            return false;
        }
        authSession.setUserPassword(user, password);
        return authSession.hasCredentials();
    }

    /**
     * Whether positioning writes its debug log and uploads it when a session ends.
     */
    /** Whether global positioning keeps indoor positions when the sky looks open. */
    public boolean hasToPrioritizeIndoorOverGps() {
        return prioritizeIndoorOverGps;
    }

    public void setPrioritizeIndoorOverGps(boolean prioritize) {
        prioritizeIndoorOverGps = prioritize;
    }

    public boolean saveDebugLogs() {
        return saveDebugLogs;
    }

    public void setSaveDebugLogs(boolean save) {
        saveDebugLogs = save;
    }
}
