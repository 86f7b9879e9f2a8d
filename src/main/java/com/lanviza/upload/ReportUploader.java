package com.lanviza.upload;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Strings;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts to the LanviZa server: each request goes to serverUrl + "?method=" + its method name.
 * Called off the main thread, a request runs on the calling thread and its callback hears it
 * there; called on the main thread, it runs on a thread of its own and the callback hears it on
 * the main thread.
 */
public class ReportUploader {
    public final String serverUrl;

    public ReportUploader(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void sendCrash(RequestParams params, ResponseCallback callback) {
        send(Strings.ENCODED_TEXT_8, params, callback);
    }

    public void sendStackTrace(String data, String sessionToken, ResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", sessionToken);
        params.put("data", data);
        send(Strings.ENCODED_TEXT_8, params, callback);
    }

    /**
     * Sends a user's feedback.
     */
    public void post(RequestParams params, ResponseCallback handler) {
        send(Strings.ENCODED_TEXT_9, params, handler);
    }

    /**
     * A null callback is allowed.
     */
    public void send(final String method, final RequestParams params, ResponseCallback callback) {
        final ResponseCallback listener = callback == null ? new ResponseCallback() : callback;
        listener.onStart();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            execute(method, params, listener, null);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(method, params, listener, main);
            }
        }, "lanviza-upload").start();
    }

    /**
     * With a handler, the callback hears the result on its thread.
     */
    private void execute(String method, RequestParams params, final ResponseCallback callback, Handler main) {
        String url = serverUrl + "?method=" + method;
        Throwable error = null;
        String body = null;
        int status = 0;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            post.setEntity(params.toEntity());
            HttpResponse response = client.execute(post);
            status = response.getStatusLine().getStatusCode();
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Log.w(SdkConstants.LOG_TAG, "Request to " + url + " failed", e);
            error = e;
        }
        final boolean success = error == null && status >= 200 && status < 300;
        final Throwable exception = error;
        final String response = body;
        final String message = error != null ? String.valueOf(error.getMessage()) : "HTTP " + status;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(exception, message);
                }
            }
        };
        if (main == null) {
            deliver.run();
        } else {
            main.post(deliver);
        }
    }
}
