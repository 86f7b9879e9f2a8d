/*
 * Posts one crash as a URL-encoded form from its own thread; CrashHandler starts and joins it when
 * there is no recording config. run takes the target from the uploader's serverUrl, else the
 * session's endpoint, else a built-in address, each with the same method query. Exceptions are
 * logged and swallowed, so none reach the joining code.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.SessionData;
import com.lanviza.Strings;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.StackTraces;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class CrashUploadThread extends Thread {
    private Thread worker;
    private final Throwable crash;
    private final SessionData sessionData;
    private final JSONObject deviceData;
    private final ReportUploader uploader;

    private CrashUploadThread(Thread thread, Throwable crash, SessionData sessionData, JSONObject deviceData) {
        this(thread, crash, sessionData, deviceData, null);
    }

    /**
     * uploaderOrNull may be null; run then falls back to the session endpoint or the built-in
     * address.
     */
    public CrashUploadThread(Thread thread, Throwable crash, SessionData sessionData, JSONObject deviceData, ReportUploader uploaderOrNull) {
        this.crash = crash;
        this.sessionData = sessionData;
        this.deviceData = deviceData;
        this.uploader = uploaderOrNull;
    }

    @Override
    public final void run() {
        try {
            String url = "https://app.bugsprite.example/services/?method=" + Strings.ENCODED_TEXT_15;
            if (uploader == null) {
                if (sessionData != null) {
                    url = sessionData.getServerEndpoint() + "?method=" + Strings.ENCODED_TEXT_15;
                }
            } else {
                url = uploader.serverUrl + "?method=" + Strings.ENCODED_TEXT_15;
            }

            Log.d("BUGSPRITESDK", "Sending crash to " + url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>(16);

            // Project, build and tester ids go only with session data; without it the form carries
            // device data, time and the exception.
            if (sessionData != null) {
                params.add(new BasicNameValuePair("projectId", String.valueOf(sessionData.getProjectId())));
                params.add(new BasicNameValuePair("buildId", String.valueOf(sessionData.getBuildId())));
                params.add(new BasicNameValuePair("testerId", String.valueOf(SessionData.getTesterId())));
            }

            // An empty device JSON object is left out instead of sent as an empty field.
            if (deviceData != null && deviceData.length() > 0) {
                params.add(new BasicNameValuePair("deviceData", deviceData.toString()));
            }

            // Seconds, by integer division: 12,345 ms becomes 12.
            long timestamp = System.currentTimeMillis() / 1000;
            params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
            params.add(new BasicNameValuePair(Strings.ENCODED_TEXT_40, "20160424-a6c2992"));
            params.add(new BasicNameValuePair("message", crash.getMessage()));
            params.add(new BasicNameValuePair("stackTrace", StackTraces.getStackTraceString(crash)));

            httpPost.setEntity(new UrlEncodedFormEntity(params));
            // The response is not read, so success and a rejected post look the same here.
            httpClient.execute(httpPost);
        } catch (Exception e) {
            Log.v("BUGSPRITESDK", "Exception within a crash, how unfortunate", e);
        }
    }
}
