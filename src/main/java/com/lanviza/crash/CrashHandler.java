/*
 * Installs itself as the process-wide default uncaught-exception handler and, on the first
 * uncaught exception, reports the crash before passing it to the handler it replaced. install must
 * run first, since it records the previous default that handleUncaughtException calls after
 * reporting. The recording config decides which worker thread reports, and the crashing thread
 * joins that worker so the work ends before the crash moves on. Separately, sendStoredCrashes
 * posts report files left on disk, and LateCrashCallback deletes each file once its upload
 * succeeds.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.RecordingConfig;
import com.lanviza.Strings;
import com.lanviza.util.PrefixFileFilter;
import com.lanviza.http.RequestParams;
import com.lanviza.util.FileUtils;
import com.lanviza.tracking.SessionInfo;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.CrashStore;

import java.io.File;

import org.json.JSONObject;

public final class CrashHandler {
    private final CrashStore sessionStore;
    private final SessionInfo sessionManager;
    private final ReportUploader uploader;

    /**
     * Static, so it is shared by all instances. After the first crash handled by any instance,
     * later crashes go straight to fallbackHandler, or to defaultHandler when there is none.
     */
    private static boolean installed = false;

    /**
     * The process default handler at the time install last replaced it; it receives the first
     * crash after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    /**
     * Holds the defaultHandler from an earlier install, so it is non-null only after a second swap
     * on this instance; when set, it takes later crashes.
     */
    private Thread.UncaughtExceptionHandler fallbackHandler = null;

    public final static boolean isInstalled() {
        return installed;
    }

    public CrashHandler(CrashStore sessionStore, SessionInfo sessionManager) {
        this(sessionStore, sessionManager, null);
    }

    private CrashHandler(CrashStore sessionStore, SessionInfo sessionManager, ReportUploader uploaderOrNull) {
        this.sessionStore = sessionStore;
        this.sessionManager = sessionManager;
        this.uploader = null;
    }

    public final void install() {
        // Skips the swap when this instance's handler is already the default, so a repeated call
        // cannot make defaultHandler point at uncaughtHandler and loop on every crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
            fallbackHandler = defaultHandler;
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
    }

    private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable e) {
            handleUncaughtException(thread, e);
        }
    };

    /**
     * The flag is set before reporting, so an uncaught exception raised while reporting goes to
     * fallbackHandler (defaultHandler after a single install) instead of back into the reporting
     * code. Reporting therefore runs at most once per process.
     */
    private void handleUncaughtException(Thread thread, Throwable ex) {
        if (installed) {
            (fallbackHandler != null ? fallbackHandler : defaultHandler).uncaughtException(thread, ex);
        } else {
            installed = true;
            RecordingConfig conf = sessionManager.getRecordingConfig();
            // A null recording config is treated as no session yet, so the crash is posted
            // directly instead of going through the stack trace directory.
            if (conf == null) {
                Log.v("BUGSPRITESDK", "Uncaught exception before session started");
                sendCrashWithoutSession(thread, ex);
            } else {
                sendCrashAndFlush(thread, ex);
            }

            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void sendCrashAndFlush(Thread thread, Throwable ex) {
        try {
            // join blocks the crashing thread until the worker ends, so its work finishes before
            // the store is flushed and the previous handler gets the crash.
            Thread worker = new CrashReportThread(thread, ex, sessionManager.getStackTraceDir(), sessionManager.getSessionData(), sessionManager.getRecordingConfig(), uploader);
            worker.start();
            worker.join();
            sessionStore.flush();
        } catch (InterruptedException iex) {
            Log.v("BUGSPRITESDK", "InterruptException during a crash", iex);
        }
    }

    private void sendCrashWithoutSession(Thread thread, Throwable ex) {
        try {
            // Posts straight to the server with session data and device metadata; any Throwable is
            // logged and swallowed so defaultHandler is still reached.
            Thread worker = new CrashUploadThread(thread, ex, sessionManager.getSessionData(), sessionManager.getMetadata(), uploader);
            worker.start();
            worker.join();
        } catch (Throwable ignored) {
            Log.v("BUGSPRITESDK", "Exception within a crash, how unfortunate", ignored);
        }
    }

    private void sendStoredCrash(final String filePath) {
        try {
            Log.v("BUGSPRITESDK", "Sending " + filePath);
            File file = new File(filePath);
            String fileContents = FileUtils.readFile(file);
            // The stored report holds the session token, so only its size is logged
            Log.v("BUGSPRITESDK", "Read this from file: " + fileContents.length() + " characters");

            JSONObject obj = new JSONObject(fileContents);
            // A file without a token returns before a callback exists, so it is neither sent nor
            // deleted and is listed again on the next sendStoredCrashes call.
            if (!obj.has("sessionToken")) {
                Log.v("BUGSPRITESDK", "NO SESSION TOKEN!");
                return;
            }

            Log.v("BUGSPRITESDK", "Sending crash report with sessionToken");

            RequestParams params = new RequestParams();
            params.put("sessionToken", obj.getString("sessionToken"));
            params.put("data", obj.getString("data"));
            // The callback deletes the file only on a successful upload, so a failed send leaves
            // it for a later pass.
            LateCrashCallback callback = new LateCrashCallback(this, file);

            // With no uploader, a new ReportUploader is built from the session's server endpoint
            // for each file.
            if (this.uploader == null) {
                ReportUploader uploader = new ReportUploader(sessionManager.getSessionData().getServerEndpoint());
                uploader.sendCrash(params, callback);
            } else {
                this.uploader.sendCrash(params, callback);
            }
        } catch (Exception ex) {
            // Unreadable files, malformed JSON or a missing data field end here; the file stays on
            // disk.
            logError("Could not read stack trace data from " + filePath, ex);
        }
    }

    /**
     * Sends every file in filesDir whose name starts with "lanviza-stacktrace". A null path, a
     * missing directory (list returns null) or no matching files returns quietly. Each file is
     * tried on its own, so one bad file does not stop the rest.
     */
    public final void sendStoredCrashes(String filesDir) {
        try {
            Log.v("BUGSPRITESDK", "Absolute path: " + filesDir);
            if (filesDir == null) {
                return;
            }

            File dirFile = new File(filesDir + "/");
            String[] files = dirFile.list(new PrefixFileFilter(Strings.STACKTRACE_TAG));
            if (files == null || files.length <= 0) {
                Log.v("BUGSPRITESDK", "No previous stack traces found");
                return;
            }
            
            Log.v("BUGSPRITESDK", "Found " + files.length + " traces");

            for (final String fileName : files) {
                // list returns bare names, so the full path is rebuilt from filesDir.
                final String filePath = filesDir + "/" + fileName;

                try {
                    sendStoredCrash(filePath);
                } catch (Exception ex) {
                    logError("Could not read stack trace data from " + filePath, ex);
                }
            }
        } catch (Exception ex) {
            logError("Can't send old exceptions", ex);
        }
    }
    

    private static void logError(String message, Throwable e) {
        Log.e("BUGSPRITESDK", message, e);
    }

    /**
     * Package-private so LateCrashCallback logs under the same tag.
     */
    static void logDebug(String message) {
        Log.v("BUGSPRITESDK", message);
    }
}
