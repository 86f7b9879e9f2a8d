/*
 * Turns one Throwable into a crash report and uploads it from its own thread. run builds a JSON
 * record with a timestamp in seconds, a message and the full stack trace, and writes it to a file
 * under stackTraceDir. It then posts the record with the session token through the given
 * ReportUploader, or through a new one for sessionData's endpoint. The saved file goes to a
 * LateCrashCallback together with the request. Any failure is logged and never escapes run.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.util.FileUtils;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.StackTraces;
import com.lanviza.RecordingConfig;
import com.lanviza.SessionData;
import com.lanviza.Strings;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportThread extends Thread {

	private Thread parentThread;

	private final Throwable crashCause;

	private final String stackTraceDir;

	private final SessionData sessionData;

	private final RecordingConfig recordingConfig;

	private final ReportUploader transport;

	/**
	 * Passes a null transport, so run creates a ReportUploader for the endpoint in sessionData.
	 */
	private CrashReportThread (Thread parentThread, Throwable crashCause, String stackTraceDir, SessionData sessionData, RecordingConfig recordingConfig) {
		this(parentThread, crashCause, stackTraceDir, sessionData, recordingConfig, null);
	}

	/**
	 * sessionData is read only when transport is null; recordingConfig supplies the session token
	 * used in the file name, the file body and the request.
	 */
	public CrashReportThread (Thread parentThread, Throwable crashCause, String stackTraceDir, SessionData sessionData, RecordingConfig recordingConfig, ReportUploader transport) {
		this.crashCause = crashCause;
		this.stackTraceDir = stackTraceDir;
		this.sessionData = sessionData;
		this.recordingConfig = recordingConfig;
		this.transport = transport;
	}

    /**
     * Returns null and writes nothing when stackTraceDir is unset; otherwise the file holds
     * {"sessionToken": ..., "data": {...}}, the shape sendStoredStackTraces parses.
     */
    private File saveStackTrace(String sessionToken, JSONObject data) throws JSONException {
        if (stackTraceDir == null) {
            return null;
        }
        // Uses the same "lanviza-stacktrace" prefix that StackTraceSender lists, so a file saved
        // here is picked up by sendStoredStackTraces.
        File file = new File(stackTraceDir + "/" + Strings.STACKTRACE_TAG + "." + recordingConfig.getSessionToken() + "." + System.currentTimeMillis());
        JSONObject object = new JSONObject();
        object.put("sessionToken", sessionToken);
        object.put("data", data);
        FileUtils.writeFile(file, object.toString().getBytes());
        Log.i(SdkConstants.LOG_TAG, "Saved stack trace to " + file.getAbsolutePath());
        return file;
    }

	public final void run () {
        try {
            String stackTrace = StackTraces.getStackTraceString(crashCause);
            String message = StackTraces.firstLine(stackTrace);

            JSONObject data = new JSONObject();
            // Seconds, not milliseconds: 1700000000123 ms is stored as 1700000000.
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", message);
            data.put("stackTrace", stackTrace);

            // Saved before posting, so the report remains if the post fails; the server's
            // acceptance deletes it.
            ResponseCallback callback = new LateCrashCallback(null, saveStackTrace(recordingConfig.getSessionToken(), data));

            Log.i(SdkConstants.LOG_TAG, "Sending crash " + data.toString());
            RequestParams parameters = new RequestParams();
            parameters.put("sessionToken", recordingConfig.getSessionToken());
            // data is sent as JSON text in its own parameter, next to the session token.
            parameters.put("data", data.toString());
            if (transport == null) {
                ReportUploader sender = new ReportUploader(sessionData.getServerEndpoint());
                sender.sendCrash(parameters, callback);
            } else {
                transport.sendCrash(parameters, callback);
            }
        } catch (Throwable e) {
            // Throwable, not only JSONException, is caught, so nothing thrown while reporting a
            // crash leaves this thread.
            Log.e(SdkConstants.LOG_TAG, "Ouch! JSON Exception", e);
        }
    }
	
}
