/*
 * Turns activity lifecycle events into foreground and background changes and the name of the
 * resumed activity, all reported to a TrackerListener. onActivityResumed keeps the activity and
 * the application context in weak references, reports a new class name, and calls onForeground
 * only when leaving the background state. onActivityPaused clears both references, and a stop that
 * arrives while they are still clear marks the app as in the background.
 */
package com.lanviza.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.session.SessionState;

import java.lang.ref.WeakReference;

/**
 * Tracks application/activities state
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks, SessionState {
    private final TrackerListener listener;
    /**
     * Weak, so the tracker does not keep a finished activity in memory.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<Context> contextRef;
    private String currentActivityName;
    /**
     * Only changes are reported: resuming the same activity class twice in a row gives one
     * onActivityNameChanged call.
     */
    private String lastReportedName;
    /**
     * Starts true so the first resume calls onForeground.
     */
    private boolean inBackground = true;

    public ActivityTracker(Context context, TrackerListener trackerListener) {
        this.listener = trackerListener;
        setContext(context);
    }

    private Activity getCurrentActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * The resumed activity; before any, the activity the tracker was created with.
     */
    @Override
    public final Activity getActivity() {
        Activity activity = getCurrentActivity();
        // Between a pause and the next resume both references are null, so this returns null.
        return activity == null && getContext() instanceof Activity ? (Activity) getContext() : activity;
    }

    private void setCurrentActivity(Activity newActivity) {
        activityRef = new WeakReference<Activity>(newActivity);
    }

    private void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public final Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }

    private void notifyForeground() {
        if (inBackground) {
            listener.onForeground();
        }
        inBackground = false;
    }

    private void notifyBackground() {
        if (!inBackground) {
            listener.onBackground();
        }
        inBackground = true;
    }

    private void reportActivityChange() {
        if (currentActivityName != null && !currentActivityName.equals(lastReportedName)) {
            lastReportedName = currentActivityName;
            listener.onActivityNameChanged(currentActivityName);
        }
    }

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public final void onActivityStarted(Activity activity) {
    }

    public final void onActivityResumed(Activity activity) {
        currentActivityName = activity
                .getClass()
                .getName();

        reportActivityChange();
        setCurrentActivity(activity);
        // Replaced by the application context, so the fallback in getActivity can return the
        // activity passed to the constructor only before the first resume.
        setContext(activity.getApplicationContext());
        notifyForeground();

        Log.d(SdkConstants.LOG_TAG, "onActivityResumed " + currentActivityName);
        this.listener.onTrackedActivityResumed(activity);
    }

    public final void onActivityPaused(Activity activity) {
        this.activityRef = null;
        this.contextRef = null;
        this.listener.onTrackedActivityPaused(activity);
    }

    public final void onActivityStopped(Activity activity) {
        // When one activity opens another, the new one resumes before the old one stops and sets
        // activityRef again, so only leaving the app reaches notifyBackground.
        if (this.activityRef == null) {
            notifyBackground();
        }
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }

    public interface TrackerListener {
        void onBackground();

        void onForeground();

        void onTrackedActivityPaused(Activity activity);

        void onTrackedActivityResumed(Activity activity);

        void onActivityNameChanged(String name);
    }
}
