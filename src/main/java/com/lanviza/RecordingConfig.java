package com.lanviza;

/**
 * What the server gave the session when it started.
 */
public final class RecordingConfig {
    private final String sessionToken;

    public RecordingConfig(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
