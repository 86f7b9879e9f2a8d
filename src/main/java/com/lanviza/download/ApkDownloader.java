/*
 * Streams a URL into a file on a background thread named lanviza-apk-download and reports start,
 * progress, completion or failure to one listener. start() spawns the thread and download() does
 * the work, while cancel() sets a volatile flag that the copy loop checks before each write.
 * setListener must come before start, because download() calls the listener without a null check.
 */
package com.lanviza.download;

import android.util.Log;

import com.lanviza.SdkConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL into the file on a thread of its own and tells its listener how it goes.
 */
public class ApkDownloader {
    private final String url;
    private final File file;
    private DownloadListener listener;
    /**
     * Volatile because cancel() runs on the caller's thread while download() reads the flag on the
     * worker thread.
     */
    private volatile boolean cancelled = false;

    public ApkDownloader(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "lanviza-apk-download").start();
    }

    /**
     * Stops the download; the listener hears nothing more.
     */
    public void cancel() {
        cancelled = true;
    }

    private void download() {
        listener.onDownloadStarted();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, which throw and end in onDownloadFailed.
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            // -1 when the server sends no length, and the listener then gets -1 as total.
            int total = connection.getContentLength();
            int bytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after a read but before its write, so a cancel leaves a partial
                    // file; try-with-resources still closes both streams on this return.
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    bytes += read;
                    listener.onDownloadProgress(bytes, total);
                }
            }
            if (!cancelled) {
                listener.onDownloadCompleted();
            }
        } catch (Exception e) {
            Log.w(SdkConstants.LOG_TAG, "Download of " + url + " failed", e);
            if (!cancelled) {
                listener.onDownloadFailed();
            }
        }
    }

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadFailed();

        void onDownloadCompleted();

        void onDownloadProgress(int bytes, int total);
    }
}
