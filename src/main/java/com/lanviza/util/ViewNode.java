/*
 * Builds a JSON description of a view. Each setter stores one property under a fixed key,
 * replacing any earlier value. addChild appends nodes to a "children" array, so nested ViewNodes
 * form a tree that serializes as one JSON document. Any JSONException from a put is logged at
 * debug level under the SDK's tag and swallowed, leaving the node without that value.
 */
package com.lanviza.util;

import android.util.Log;
import android.view.View;

import com.lanviza.SdkConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewNode extends JSONObject {
    private static final String KEY_NAME = "name";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_TEXT = "text";
    private static final String KEY_CHILDREN = "children";
    private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";
    private static final String KEY_ID = "id";
    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_FOCUSABLE = "focusable";
    private static final String KEY_ENABLED = "enabled";

    /**
     * Built per instance through an anonymous subclass's initializer. The int constants become
     * boxed Integer keys, which match the boxed argument passed to get in setVisibility.
     */
    HashMap visibilityNames = new HashMap() {


        {
            put(View.VISIBLE, "VISIBLE");
            put(View.GONE, "GONE");
            put(View.INVISIBLE, "INVISIBLE");
        }
    };

    /**
     * Creating the children array here means even a leaf node serializes with "children": [], and
     * addChild finds an array to append to.
     */
    public ViewNode() {
        super();
        try {
            JSONArray array = new JSONArray();
            put(KEY_CHILDREN, array);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setName(String name) {
        try {
            put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setX(int x) {
        try {
            put(KEY_X, x);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setY(int y) {
        try {
            put(KEY_Y, y);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setWidth(int width) {
        try {
            put(KEY_WIDTH, width);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setHeight(int height) {
        try {
            put(KEY_HEIGHT, height);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setVisibility(int visibility) {
        try {
            // A value other than VISIBLE, GONE or INVISIBLE maps to null, and putting null removes
            // the key, so such a node has no visibility entry.
            put(KEY_VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setText(CharSequence text) {
        try {
            // A null text removes the key rather than storing null.
            put(KEY_TEXT, text);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void addChild(JSONObject child) {
        try {
            // getJSONArray throws if "children" was removed or replaced by a non-array value, and
            // the child is then dropped after the log call.
            JSONArray array = getJSONArray(KEY_CHILDREN);
            array.put(child);
            put(KEY_CHILDREN, array);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setContentDescription(CharSequence contentDescription) {
        try {
            put(KEY_CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setId(int id) {
        try {
            put(KEY_ID, id);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setAlpha(float alpha) {
        try {
            // Widened to double. A NaN or infinite alpha makes JSONObject reject the value, so the
            // node keeps its previous alpha, or none.
            put(KEY_ALPHA, alpha);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setFocusable(boolean isFocusable) {
        try {
            put(KEY_FOCUSABLE, isFocusable);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }

    public final void setEnabled(boolean isEnabled) {
        try {
            put(KEY_ENABLED, isEnabled);
        } catch (JSONException e) {
            Log.d(SdkConstants.LOG_TAG, "ViewNode error", e);
        }
    }
}
