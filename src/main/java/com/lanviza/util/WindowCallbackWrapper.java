/*
 * Installs a recording wrapper on activity windows and logs user input before the app handles it.
 * attachTo walks the given views, finds each Activity window and puts a wrapper over its current
 * callback, at most once per window. Key and touch dispatches are turned into small maps and
 * passed to report(), which adds them to the CrashStore as USER_INPUT events. The static suspended
 * flag is shared by every wrapper and gates this recording. Other callbacks pass straight through,
 * and some action-mode calls are gated on SDK level.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.Event;
import com.lanviza.options.DisplayInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records key and touch events into crashStore, then forwards every call to the callback it
 * replaced. Errors while recording are swallowed, so the app's own handling still runs and its
 * result is returned.
 */
public final class WindowCallbackWrapper implements Window.Callback {
    /**
     * Shared by all wrapped windows. While true, report() records nothing, but events are still
     * forwarded.
     */
    private static boolean suspended = false;

    // stops reporting key and touch events
    public static void suspendReporting() {
        suspended = true;
    }

    // resumes reporting key and touch events
    public static void resumeReporting() {
        suspended = false;
    }

    /**
     * Stored under "t" so that a recorded event shows whether it came from a touch or a key.
     */
    private static final int TYPE_TOUCH = 0;
    private static final int TYPE_KEY = 1;

    /**
     * The window's callback before attachTo ran; each override ends by delegating to it, and its
     * result is what the window receives.
     */
    private final Window.Callback wrapped;
    /**
     * Supplies the scale applied to touch coordinates.
     */
    private final DisplayInfo displayInfo;
    /**
     * Receives each recorded USER_INPUT event.
     */
    private final CrashStore crashStore;

    /**
     * Weak keys let windows of finished activities be collected. The membership test stops a
     * window from being wrapped twice, which would chain wrappers and record each event twice.
     */
    private final static WeakHashMap wrappedWindows = new WeakHashMap();

    /**
     * Safe to call again with overlapping views: views of one activity share one window, so only
     * the first of them wraps it.
     */
    public static void attachTo(View[] viewList, CrashStore crashStore, DisplayInfo displayInfo) {
        for (View view : viewList) {
            Context context = view.getContext();
            // Views whose context is not an Activity are skipped.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;

                Window w = activity.getWindow();
                if (!wrappedWindows.containsKey(w)) {
                    // The current callback is captured before being replaced, so all forwarding
                    // goes to it.
                    WindowCallbackWrapper wrapper = new WindowCallbackWrapper(crashStore, displayInfo, w.getCallback());
                    // Only the key is tested later; the stored value plays no part.
                    wrappedWindows.put(w, true);
                    w.setCallback(wrapper);
                }

            }
        }
    }

    private WindowCallbackWrapper(CrashStore crashStore, DisplayInfo displayInfo, Window.Callback wrapped) {
        this.crashStore = crashStore;
        this.displayInfo = displayInfo;
        this.wrapped = wrapped;
    }

    /**
     * When suspended the call returns before an Event is built, so nothing reaches crashStore.
     */
    private void report(Map params) {
        if (suspended) {
            return;
        }

        Event event = new Event(Event.USER_INPUT, params);
        crashStore.addEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Keys are t for type, act for action and kc for key code, e.g. a key down (action 0)
            // with key code 4 gives {t=1, act=0, kc=4}.
            Map params = new HashMap(4);

            params.put("t", Integer.valueOf(TYPE_KEY));
            params.put("act", Integer.valueOf(event.getAction()));
            params.put("kc", Integer.valueOf(event.getKeyCode()));

            report(params);
        } catch (Exception e) {
        }

        // Outside the try, so a failure while recording never stops the event from reaching the
        // wrapped callback.
        return wrapped.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Shortcut events are forwarded without being recorded, as are trackball, generic motion
        // and all later callbacks.
        return wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Raw values are screen coordinates, not coordinates relative to the view.
            float rx = event.getRawX();
            float ry = event.getRawY();

            // Raw screen coordinates are scaled and then truncated toward zero, e.g. 101.7 * 0.5 =
            // 50.85 gives 50.
            int x = (int) (rx * displayInfo.getVideoScale());
            int y = (int) (ry * displayInfo.getVideoScale());

            // For example, a touch down at raw (200, 400) with a scale of 0.5 is recorded as {t=0,
            // act=0, x=100, y=200}.
            Map params = new HashMap(4);

            params.put("t", Integer.valueOf(TYPE_TOUCH));
            params.put("act", Integer.valueOf(event.getAction()));
            params.put("x", Integer.valueOf(x));
            params.put("y", Integer.valueOf(y));

            report(params);
        } catch (Exception e) {
        }

        // Forwarded whether or not recording succeeded, and the wrapped callback's answer decides
        // whether the touch was consumed.
        return wrapped.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return wrapped.dispatchTrackballEvent(event);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrapped.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final View onCreatePanelView(int featureId) {
        return wrapped.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
        wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public final void onContentChanged() {
        wrapped.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        wrapped.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onAttachedToWindow() {
        wrapped.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        wrapped.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return wrapped.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(android.view.SearchEvent searchEvent) {
        return wrapped.onSearchRequested(searchEvent);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // On SDK levels below 11 the wrapped callback is not called, and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return wrapped.onWindowStartingActionMode(callback);
        }
        return null;
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Forwarded without a version check, unlike the one-argument form above.
        return wrapped.onWindowStartingActionMode(callback, type);
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        // Below SDK 11 the call is dropped, so the wrapped callback never learns that an action
        // mode started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wrapped.onActionModeStarted(mode);
        }
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        // Gated the same way as onActionModeStarted, so on old SDK levels neither start nor finish
        // reaches the wrapped callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wrapped.onActionModeFinished(mode);
        }
    }
}
