/*
 * Runs one recording session for the static LanviZa calls: begin wires the activity tracker, crash
 * handler and feedback callback, then a background thread asks the server for a session. The
 * answer either stops there, waits on an update dialog, or reaches onSessionStarted on the main
 * thread. That call sets recordingConfig, the switch for everything that needs a session:
 * isActive, feedback, identity, screen captures and input recording. Events pass through record
 * into the crash store, which pause, onBackground and the session start flush, while the tracker's
 * resume and pause callbacks drive input recording, waiting dialogs and the feedback dialog.
 */
package com.lanviza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.action.AutoUpdateAction;
import com.lanviza.action.ExitDialogAction;
import com.lanviza.action.UiAction;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.crash.CrashHandler;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.options.DisplayInfo;
import com.lanviza.options.OptionsParser;
import com.lanviza.session.FeedbackConfig;
import com.lanviza.tracking.ActivityTracker;
import com.lanviza.tracking.SessionInfo;
import com.lanviza.upload.ReportUploader;
import com.lanviza.util.AndroidUtils;
import com.lanviza.util.CrashStore;
import com.lanviza.util.WindowCallbackWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The session behind LanviZa's static calls. begin starts it on the server and joins the parts:
 * the activity tracker, the event store, the crash handler, the window callbacks that record
 * input, and feedback.
 */
public class LanviZaCore implements ActivityTracker.TrackerListener, SessionInfo, FeedbackConfig {
    /**
     * Read in begin for both SessionData and the uploader, so changing it after begin does not
     * move a running session.
     */
    static String serverEndpoint = "https://app.bugsprite.example/services/";

    /**
     * Static so ids can be hidden before any session exists; each ScreenCapture is handed this
     * same set, so ids added later also apply to captures already made.
     */
    private static final Set<Integer> hiddenViewIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Kept statically so an identity given before begin still counts: updateIdentity reads these
     * once a session exists.
     */
    private static String identityId;
    private static Map identityTraits;

    /**
     * Weak keys: a hidden view leaves the set once nothing else holds it, so hiding views of
     * finished activities does not keep them alive.
     */
    private final Set<View> hiddenViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
    /**
     * Work that touches activities or views is posted here rather than run on the thread that
     * received the server's answer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private ActivityTracker tracker;
    private SessionData sessionData;
    private ReportUploader uploader;
    private CrashStore crashStore;
    private JSONObject metadata;
    /**
     * Null until onSessionStarted. It is volatile because it is written on the main thread and may
     * be read from others.
     */
    private volatile RecordingConfig recordingConfig;
    private DisplayInfo displayInfo;
    private String sessionUrl;
    private long startTime;
    /**
     * True from construction, so events recorded between begin and the session's start are kept;
     * pause clears it and resume sets it again.
     */
    private volatile boolean recording = true;
    private FeedbackManager feedbackManager;
    private FeedbackOptions feedbackOptions = new FeedbackOptions();
    private LanviZa.LogEventFilter logEventFilter;
    private String screenName;
    private String correlationId;
    /**
     * A dialog action that arrived while no activity was resumed; it is only read and written on
     * the main thread.
     */
    private UiAction pendingAction;

    static void hideViewById(Integer id) {
        hiddenViewIds.add(id);
    }

    static void identify(String id, Map traits) {
        identityId = id;
        identityTraits = traits;
    }

    /**
     * Asks the server for a session off the main thread; a second call is ignored.
     */
    void begin(Context context, final String token) {
        // Begin sets context before anything else, so a repeat call is caught here, logs, and
        // leaves the running session alone.
        if (this.context != null) {
            Log.w(SdkConstants.LOG_TAG, "LanviZa.begin was called already");
            return;
        }
        // The application context outlives any one activity, and the cast below to Application
        // relies on it.
        this.context = context.getApplicationContext();
        sessionData = new SessionData(serverEndpoint);
        uploader = new ReportUploader(serverEndpoint);
        crashStore = new CrashStore(this);
        // deviceData reads the package name from context, so it has to run after context is set.
        metadata = deviceData();
        tracker = new ActivityTracker(context, this);
        ((Application) this.context).registerActivityLifecycleCallbacks(tracker);
        ProvideFeedbackActivity.setCallback(feedbackCallback);

        CrashHandler crashHandler = new CrashHandler(crashStore, this);
        crashHandler.install();
        // getStackTraceDir also needs context; this step runs before any session exists.
        crashHandler.sendStoredCrashes(getStackTraceDir());

        // The server request runs on its own named thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startSession(token);
            }
        }, Strings.RECORDER_THREAD_NAME).start();
    }

    /**
     * Sends the token, the client time, the device metadata, the SDK version, the app's version
     * code and its package name. The answer goes to onSessionAnswer. A failure is only logged and
     * leaves the core inactive, so no session-bound feature turns on.
     */
    private void startSession(String token) {
        RequestParams params = new RequestParams();
        params.put(Strings.ENCODED_TEXT_36, token);
        params.put(Strings.ENCODED_TEXT_37, String.valueOf(System.currentTimeMillis()));
        params.put(Strings.ENCODED_TEXT_38, metadata.toString());
        params.put(Strings.ENCODED_TEXT_40, SdkConstants.SDK_VERSION);
        params.put(Strings.ENCODED_TEXT_41, String.valueOf(AndroidUtils.getVersionCode(context)));
        params.put(Strings.PACKAGE_NAME, context.getPackageName());
        uploader.send(Strings.ENCODED_TEXT_10, params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A body that is not JSON is logged and likewise leaves no session.
                    onSessionAnswer(new JSONObject(response));
                } catch (JSONException e) {
                    Log.e(SdkConstants.LOG_TAG, "Unreadable session answer", e);
                }
            }

            @Override
            public void onFailure(Throwable exception, String errorMessage) {
                Log.e(SdkConstants.LOG_TAG, "Could not start a session: " + errorMessage);
            }
        });
    }

    /**
     * A refused token or an expired build starts no session. An offered update comes first: the
     * session goes on once AutoUpdateActivity's callback says the user declined it.
     */
    private void onSessionAnswer(final JSONObject answer) {
        // Any status other than OK ends here; only the build-expired code also shows the exit
        // dialog.
        if (!Strings.OK.equals(answer.optString("status"))) {
            if (Strings.BUILD_EXPIRED_ACTION.equals(answer.optString(Strings.CODE))) {
                Log.w(SdkConstants.LOG_TAG, Strings.ENCODED_TEXT_20);
                launch(new ExitDialogAction());
            } else {
                Log.e(SdkConstants.LOG_TAG, "The server refused the session: " + answer.optString("message"));
            }
            return;
        }
        // Example: an answer with status OK and an upgrade URL launches the update dialog, and
        // onSessionStarted runs only from that dialog's onFinished callback. Without the URL, the
        // start is posted at once.
        if (answer.has(Strings.UPGRADE_URL)) {
            AutoUpdateAction update = new AutoUpdateAction(answer.optBoolean(Strings.IS_UPGRADE_MANDATORY));
            update.setUpgradeUrl(answer.optString(Strings.UPGRADE_URL));
            update.setAppName(answer.optString(Strings.APP_NAME));
            update.setNewVersion(answer.optString(Strings.NEW_VERSION));
            AutoUpdateActivity.setCallback(new AutoUpdateActivity.AutoUpdateCallback() {
                @Override
                public void onFinished() {
                    onSessionStarted(answer);
                }
            });
            launch(update);
            return;
        }
        // Posted because onSessionStarted reads the tracker's activity and attaches to its views,
        // which belongs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSessionStarted(answer);
            }
        });
    }

    /**
     * From the current activity: the dialog actions don't start a new task. With none resumed,
     * the action waits for the next activity that resumes.
     */
    private void launch(final UiAction action) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read inside the post, so the action goes to the activity resumed when it runs,
                // not the one resumed when it was queued.
                Activity activity = tracker.getActivity();
                if (activity == null) {
                    // Only one action waits: a later action queued before any activity resumes
                    // replaces it.
                    pendingAction = action;
                } else {
                    action.launch(activity);
                }
            }
        });
    }

    private void onSessionStarted(JSONObject answer) {
        // The client clock at the answer, the base for feedback timestamps.
        startTime = System.currentTimeMillis();
        sessionUrl = answer.optString("sessionUrl", null);
        // The options arrive comma-separated, e.g. "a,b" gives the parser two entries.
        displayInfo = new OptionsParser(context).parseOptions(answer.optString("options").split(","));
        sessionData.setIds(answer.optString("projectId", null), answer.optString("buildId", null), answer.optString("testerId", null));
        // Set after displayInfo and the ids, so once isActive turns true, onTrackedActivityResumed
        // finds displayInfo ready for its shake check.
        recordingConfig = new RecordingConfig(answer.optString("sessionToken"));
        Log.i(SdkConstants.LOG_TAG, "Session started: " + sessionUrl);

        // An activity that resumed before the answer was skipped by onTrackedActivityResumed's
        // session check, so it is attached here.
        Activity activity = tracker.getActivity();
        if (activity != null) {
            onTrackedActivityResumed(activity);
        }
        // Sends any identity given before the session, then flushes the events recorded while
        // waiting.
        updateIdentity();
        crashStore.flush();
    }

    private JSONObject deviceData() {
        Map data = new HashMap();
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("model", Build.MODEL);
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("sdkInt", Build.VERSION.SDK_INT);
        data.put(Strings.PACKAGE_NAME, context.getPackageName());
        data.put("versionName", AndroidUtils.getVersionName(context));
        return new JSONObject(data);
    }

    /**
     * Drops events while paused, and also before begin, when there is no store yet.
     */
    private void record(int type, Map params) {
        if (recording && crashStore != null) {
            crashStore.addEvent(new Event(type, params));
        }
    }

    private static Map param(String name, Object value) {
        Map params = new HashMap();
        params.put(name, value);
        return params;
    }

    void hideView(View view) {
        hiddenViews.add(view);
    }

    void sendUserFeedback(String message) {
        RecordingConfig config = recordingConfig;
        if (config == null) {
            Log.w(SdkConstants.LOG_TAG, "No session to send feedback to");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("sessionToken", config.getSessionToken());
        // Seconds since the start as a decimal: 12500 ms after the start gives "12.5".
        params.put("timestamp", String.valueOf((System.currentTimeMillis() - startTime) / 1000f));
        params.put("text", message);
        // No callback is passed, so the outcome of the post is not reported back.
        uploader.post(params, null);
    }

    void updateLocation(Location location) {
        Map params = param("lat", location.getLatitude());
        params.put("lon", location.getLongitude());
        params.put("acc", location.getAccuracy());
        record(Event.LOCATION, params);
    }

    void addEvent(String eventName) {
        record(Event.CUSTOM, param("name", eventName));
    }

    void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Sends the stored identity, once there is a session and something to send.
     */
    void updateIdentity() {
        RecordingConfig config = recordingConfig;
        // Nothing is sent without a session, or when id, traits and correlation id are all null;
        // any one of them is enough to send.
        if (config == null || (identityId == null && identityTraits == null && correlationId == null)) {
            return;
        }
        // id may be null here when only traits or a correlation id were given.
        Map identity = param("id", identityId);
        identity.put("correlationId", correlationId);
        if (identityTraits != null) {
            identity.put("traits", new JSONObject(identityTraits));
        }
        RequestParams params = new RequestParams();
        params.put("sessionToken", config.getSessionToken());
        params.put("data", new JSONObject(identity).toString());
        uploader.send(Strings.ENCODED_TEXT_14, params, null);
    }

    @Override
    public String getSessionUrl() {
        return sessionUrl;
    }

    void endSession() {
        // Ending works the same as pausing: recording stops and the store is flushed, while
        // isActive stays true.
        pause();
    }

    void resume() {
        recording = true;
        WindowCallbackWrapper.resumeReporting();
    }

    /**
     * Stops recording, input included, and sends what was recorded.
     */
    void pause() {
        recording = false;
        WindowCallbackWrapper.suspendReporting();
        flush();
    }

    private void flush() {
        if (crashStore != null) {
            crashStore.flush();
        }
    }

    /**
     * The log filter decides; it gets the SDK's log tag.
     */
    void log(String type, String message) {
        // With no filter every log is recorded; a filter that returns false drops the log before
        // record.
        if (logEventFilter != null && !logEventFilter.accept(type, SdkConstants.LOG_TAG, message)) {
            return;
        }
        Map params = param("level", type);
        params.put("message", message);
        record(Event.LOG, params);
    }

    void setLogEventFilter(LanviZa.LogEventFilter filter) {
        this.logEventFilter = filter;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
        record(Event.SCREEN_NAME, param("name", screenName));
    }

    void setFeedbackOptions(FeedbackOptions options) {
        // A manager created later takes feedbackOptions when it is built, so this call may come
        // before or after the first resumed activity.
        this.feedbackOptions = options;
        if (feedbackManager != null) {
            feedbackManager.setOptions(options);
        }
    }

    void simulateShake() {
        if (feedbackManager != null) {
            feedbackManager.onShake();
        }
    }

    /**
     * The callback the app gave with its feedback options, if any.
     */
    private FeedbackOptions.Callback appCallback() {
        return feedbackOptions == null ? null : feedbackOptions.getCallback();
    }

    /**
     * Handed to ProvideFeedbackActivity in begin. It looks up the app's callback on each call, so
     * options set after begin still get the results; with null options or no callback the results
     * are dropped.
     */
    private final FeedbackOptions.Callback feedbackCallback = new FeedbackOptions.Callback() {
        @Override
        public void onFeedbackCancelled() {
            if (appCallback() != null) {
                appCallback().onFeedbackCancelled();
            }
        }

        @Override
        public void onFeedbackSent(FeedbackContent content) {
            if (appCallback() != null) {
                appCallback().onFeedbackSent(content);
            }
        }

        @Override
        public void onFeedbackFailed(int status, FeedbackContent content) {
            if (appCallback() != null) {
                appCallback().onFeedbackFailed(status, content);
            }
        }
    };

    @Override
    public void onBackground() {
        // Leaving the app also sends what has been recorded so far.
        record(Event.BACKGROUND, new HashMap());
        flush();
    }

    @Override
    public void onForeground() {
        record(Event.FOREGROUND, new HashMap());
    }

    @Override
    public void onTrackedActivityPaused(Activity activity) {
        if (feedbackManager != null) {
            // The dialog comes back through reshowDialog when the next activity resumes.
            feedbackManager.hideDialog();
        }
    }

    /**
     * First launches an action that waited for an activity. Once there is a session: records the
     * activity's input and, with the first activity, starts feedback (on shake when the options
     * say so).
     */
    @Override
    public void onTrackedActivityResumed(Activity activity) {
        // Runs before the session check, because an exit or update dialog has to appear while no
        // session exists yet.
        if (pendingAction != null) {
            pendingAction.launch(activity);
            pendingAction = null;
        }
        if (recordingConfig == null) {
            return;
        }
        // the app's own views: their context is the activity
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Gathers the content view's direct children as they are at this resume and hands them to
        // WindowCallbackWrapper.
        View[] views = new View[content.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = content.getChildAt(i);
        }
        WindowCallbackWrapper.attachTo(views, crashStore, displayInfo);
        // Only the first resumed activity with a session creates the manager, so the shake sensor
        // is registered once, through the application context's sensor service.
        if (feedbackManager == null) {
            feedbackManager = new FeedbackManager(tracker, this);
            feedbackManager.setOptions(feedbackOptions);
            if (displayInfo.getShakeForFeedback()) {
                feedbackManager.registerSensor((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
            }
        } else {
            feedbackManager.reshowDialog();
        }
    }

    @Override
    public void onActivityNameChanged(String name) {
        record(Event.ACTIVITY_CHANGED, param("name", name));
    }

    @Override
    public boolean isActive() {
        return recordingConfig != null;
    }

    @Override
    public SessionData getSessionData() {
        return sessionData;
    }

    @Override
    public RecordingConfig getRecordingConfig() {
        return recordingConfig;
    }

    @Override
    public String getSessionId() {
        RecordingConfig config = recordingConfig;
        return config == null ? null : config.getSessionToken();
    }

    @Override
    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public boolean isRecording() {
        // True only with a session and while not paused.
        return recording && isActive();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getStackTraceDir() {
        // Needs context, so it only works after begin has set it.
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public ScreenCapture getScreenCapture() {
        String id = getSessionId();
        // Builds a new capture on each call and returns null until the session has a token. The
        // capture shares the live hidden-view sets.
        return id == null ? null : new ScreenCapture(id, tracker, hiddenViews, hiddenViewIds);
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * The email trait of the identity.
     */
    @Override
    public String getEmail() {
        // Null when no traits were given or they hold no email; the stored value has to be a
        // String for the cast.
        return identityTraits == null ? null : (String) identityTraits.get(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS);
    }
}
