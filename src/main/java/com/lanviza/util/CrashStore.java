/*
 * Buffers session events in memory and ships them in batches. addEvent appends under the object's
 * lock; flush turns the list into a JSON array and clears it under that same lock, then posts the
 * batch with the session's token.
 */
package com.lanviza.util;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.RecordingConfig;
import com.lanviza.SdkConstants;
import com.lanviza.Strings;
import com.lanviza.http.RequestParams;
import com.lanviza.tracking.SessionInfo;
import com.lanviza.upload.ReportUploader;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The session's event store. It keeps the recorded events until flush() sends them to the
 * server; before the session has a token they are kept.
 */
public final class CrashStore {
    private final SessionInfo session;
    private final List<Event> events = new ArrayList<Event>();

    public CrashStore(SessionInfo session) {
        this.session = session;
    }

    public synchronized void addEvent(Event event) {
        events.add(event);
    }

    public void flush() {
        RecordingConfig config = session.getRecordingConfig();
        JSONArray data = new JSONArray();
        synchronized (this) {
            // With no recording config yet nothing is cleared, so the events wait for a later
            // flush.
            if (config == null || events.isEmpty()) {
                return;
            }
            try {
                for (Event event : events) {
                    data.put(event.toJson());
                }
            } catch (Exception e) {
                Log.e(SdkConstants.LOG_TAG, "Could not write events", e);
            }
            events.clear();
        }
        RequestParams params = new RequestParams();
        params.put("sessionToken", config.getSessionToken());
        params.put("data", data.toString());
        // The callback is null, so the result is not observed here; called off the main thread,
        // the post runs on this thread before flush returns.
        new ReportUploader(session.getSessionData().getServerEndpoint()).send(Strings.ENCODED_TEXT_4, params, null);
    }
}
