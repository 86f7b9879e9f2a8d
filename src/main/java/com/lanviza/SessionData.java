package com.lanviza;

/**
 * Where the session's requests go, and the ids the server gave it (null until it answers).
 */
public final class SessionData {
    private static String testerId;

    private final String serverEndpoint;
    private String projectId;
    private String buildId;

    public SessionData(String serverEndpoint) {
        this.serverEndpoint = serverEndpoint;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getBuildId() {
        return buildId;
    }

    public static String getTesterId() {
        return testerId;
    }

    void setIds(String projectId, String buildId, String testerId) {
        this.projectId = projectId;
        this.buildId = buildId;
        SessionData.testerId = testerId;
    }
}
