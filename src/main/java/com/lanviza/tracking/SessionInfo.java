/*
 * Read-only view of a session: whether it is active or recording, its id, data, recording config,
 * metadata and start time.
 */
package com.lanviza.tracking;

import com.lanviza.RecordingConfig;
import com.lanviza.SessionData;

import org.json.JSONObject;

public interface SessionInfo {
    boolean isActive();

    SessionData getSessionData();

    RecordingConfig getRecordingConfig();

    String getSessionId();

    JSONObject getMetadata();

    boolean isRecording();

    long getStartTime();

    /**
     * The folder where crash reports are saved.
     */
    String getStackTraceDir();
}
