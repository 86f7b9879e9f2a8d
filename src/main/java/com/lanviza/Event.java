/*
 * Holds one recorded event and turns it into the JSON sent with the session: a numeric type from
 * the constants below, the client time in milliseconds taken when the event is built, and the
 * parameters as a nested object.
 */
package com.lanviza;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event of the session: its type, the time it happened and its parameters.
 */
public final class Event {
    public static final int ACTIVITY_CHANGED = 1;
    public static final int BACKGROUND = 2;
    public static final int USER_INPUT = 3;
    public static final int FOREGROUND = 4;
    public static final int CUSTOM = 5;
    public static final int SCREEN_NAME = 6;
    public static final int LOCATION = 7;
    public static final int LOG = 8;

    private final int type;
    private final long timestamp = System.currentTimeMillis();
    private final Map params;

    public Event(int type, Map params) {
        this.type = type;
        this.params = params;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("ts", timestamp);
        // The parameter map becomes the "data" object, so an empty map gives {}.
        json.put("data", new JSONObject(params));
        return json;
    }
}
