/*
 * Builds crash reports from Throwables, writes each to a file named with the "lanviza-stacktrace"
 * prefix, uploads it through a ReportUploader, and later resends the files still on disk.
 * reportException saves first and then sends, passing the file to a LateCrashCallback.
 * sendStoredStackTraces lists the prefixed files, parses each one and sends it the same way. The
 * two fields are set only by the constructor and are shared by the instance methods. Static
 * helpers at the end convert Sets, Lists, Maps and Bundles into org.json values, recursing into
 * nested Lists, Maps and Bundles.
 */
package com.lanviza.crash;

import android.os.Bundle;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Strings;
import com.lanviza.util.FileUtils;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.StackTraces;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends crash reports and keeps a copy of each under stackTraceDir until the server accepts it, so
 * a report whose upload did not complete can be resent later by sendStoredStackTraces.
 */
public class StackTraceSender {

	/**
	 * Directory for saved reports; null turns off both saving and listing.
	 */
	private String stackTraceDir;

	private ReportUploader uploader;

	public StackTraceSender (ReportUploader uploader, String stackTraceDir) {
		this.uploader = uploader;
		this.stackTraceDir = stackTraceDir;
	}

	/**
	 * Leaves stackTraceDir and uploader null, so sendStoredStackTraces returns without doing
	 * anything, saveStackTrace writes no file and reportException sends nothing.
	 */
	public StackTraceSender () {
	}

	public final void sendStoredStackTraces () {
		String[] stackTraces = listStackTraceFiles();
		if (stackTraces == null) {
			return;
		}
		// Each file is handled on its own: an error in one is logged, and the loop moves on to the
		// next.
		for (String name : stackTraces) {
			try {
                Log.v(SdkConstants.LOG_TAG, "Sending " + name);
                File file = new File(stackTraceDir + "/" + name);
                String data = FileUtils.readFile(file);
                Log.v(SdkConstants.LOG_TAG, "Read this from file: '" + data + "'");
                // Expects the object with "sessionToken" and "data" that saveStackTrace writes.
                JSONObject json = new JSONObject(data);
                if (!json.has("sessionToken")) {
                    Log.v(SdkConstants.LOG_TAG, "NO SESSION TOKEN IN " + name);
                    // Skipped files are not deleted here, so they are listed again on every later
                    // call.
                    continue;
                }
                Log.v(SdkConstants.LOG_TAG, "Sending crash report with sessionToken " + json.getString("sessionToken"));

                LateCrashCallback callback = new LateCrashCallback(null, file);

                // getString returns the nested data object as JSON text, the same form that
                // reportException sends with data.toString().
                uploader.sendStackTrace(json.getString("data"), json.getString("sessionToken"),  callback);
            } catch (Exception e) {
                logError("Could not read stack trace data from " + name, e);
            }
		}
	}

	/**
	 * Returns bare file names, not paths, of entries that start with "lanviza-stacktrace".
	 * Returns null when the directory is unset, empty, unreadable or failed to list, so callers
	 * need only one null check.
	 */
	private String[] listStackTraceFiles () {
		logVerbose("Absolute path: " + stackTraceDir);
		if (stackTraceDir == null) {
			return null;
		}
		try {
			File dir = new File(stackTraceDir + "/");
			String[] files = dir.list(new PrefixFileFilter(Strings.STACKTRACE_TAG));
			if (files != null && files.length > 0) {
				logVerbose("Found " + files.length + " traces");
				return files;
			}
			logVerbose("No previous stack traces found");
		} catch (Exception e) {
			logError("Can't send old exceptions", e);
		}
		return null;
	}

	public final void reportException (String sessionToken, Throwable exception) {
        try {
            String stackTrace = StackTraces.getStackTraceString(exception);
            String message = StackTraces.firstLine(stackTrace);

            JSONObject data = new JSONObject();
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", message);
            data.put("stackTrace", stackTrace);

            // Runs before the upload; file is null when stackTraceDir is unset, and the callback
            // then receives null.
            File file = saveStackTrace(sessionToken, data);

            Log.i(SdkConstants.LOG_TAG, "Sending crash " + data.toString());
            if (uploader != null)
                uploader.sendStackTrace(data.toString(), sessionToken, new LateCrashCallback(null, file));
        } catch (JSONException e) {
            // Only JSONException is caught, so other exceptions from the helpers reach the caller.
            Log.e(SdkConstants.LOG_TAG, "Ouch! JSON Exception", e);
        }
	}

    private File saveStackTrace(String sessionToken, JSONObject data) throws JSONException {
        if (stackTraceDir == null) {
            return null;
        }
        // Produces names such as "lanviza-stacktrace.<token>.1700000000000". The prefix must
        // match the filter in listStackTraceFiles. The millisecond suffix keeps later crashes in
        // one session from overwriting earlier files.
        File file = new File(stackTraceDir + "/" + Strings.STACKTRACE_TAG + "." + sessionToken + "." + System.currentTimeMillis());
        JSONObject object = new JSONObject();
        object.put("sessionToken", sessionToken);
        object.put("data", data);
        // getBytes encodes with the platform default charset.
        FileUtils.writeFile(file, object.toString().getBytes());
        Log.i(SdkConstants.LOG_TAG, "Saved stack trace to " + file.getAbsolutePath());
        return file;
    }

	private static void logVerbose(String s) {
		Log.v(SdkConstants.LOG_TAG, s);
	}

	private static void logError(String s, Throwable error) {
		Log.e(SdkConstants.LOG_TAG, s, error);
	}

    /**
     * Returns null for a null set; elements go in as they are, with no conversion of nested Lists
     * or Maps.
     */
    public static JSONArray toJsonArray(Set set) {
        if (set == null) return null;
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) jsonArray.put(iterator.next());
        return jsonArray;
    }

    /**
     * Unlike the Set overload, a null list throws NullPointerException from the loop, and elements
     * are not converted either.
     */
    public static JSONArray toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();
        for (Object aList : list) {
            jsonArray.put(aList);
        }
        return jsonArray;
    }

    /**
     * Keys are cast to String, so a map with other key types throws ClassCastException, and a null
     * map throws NullPointerException. Nested Lists, Maps and Bundles are converted recursively,
     * so {"a": [1, 2], "b": {"c": 3}} keeps the same shape in JSON. A null value leaves its key
     * out, since JSONObject.put with null removes the mapping.
     */
    public static JSONObject toJsonObject(Map map) throws JSONException {
        JSONObject json = new JSONObject();
        Set keys = map.keySet();
        for (String key : (Set<String>) keys) {
            Object value = map.get(key);
            if (value instanceof List)
                value = toJsonArray((List) value);
            else if (value instanceof Map)
                value = toJsonObject((Map) value);
            else if (value instanceof Bundle)
                value = toJsonObject((Bundle) value);
            json.put(key, value);
        }
        return json;

    }

    /**
     * Same conversion as the Map overload, but a null bundle returns null instead of throwing.
     */
    public static JSONObject toJsonObject(Bundle bundle) throws JSONException {
        if (bundle == null) return null;
        JSONObject json = new JSONObject();
        Set keys = bundle.keySet();
        for (String key : (Set<String>) keys) {
            Object value = bundle.get(key);
            if (value instanceof List)
                value = toJsonArray((List) value);
            else if (value instanceof Map)
                value = toJsonObject((Map) value);
            else if (value instanceof Bundle)
                value = toJsonObject((Bundle) value);
            json.put(key, value);
        }
        return json;
    }

}
