/*
 * Static form of the crash hook: install stores a listener and makes a shared handler the process
 * default, and the first uncaught exception goes to the listener and then to the previous default
 * handler.
 */
package com.lanviza.crash;

public final class GlobalCrashHandler {
    /**
     * Set at the first handled crash, not by install, so isInstalled stays false until a crash
     * occurs.
     */
    private static boolean installed = false;

    private static Thread.UncaughtExceptionHandler defaultHandler = null;
    private static Thread.UncaughtExceptionHandler fallbackHandler = null;

    public final static boolean isInstalled() {
        return installed;
    }

    private static CrashListener listener;


    /**
     * Each call replaces the listener even when the handler is already in place, so the latest
     * listener gets the crash.
     */
    public static void install(CrashListener l) {
        listener = l;

        if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler) {
            fallbackHandler = defaultHandler;
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
    }

    private final static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable e) {
            handleUncaughtException(thread, e);
        }
    };

    /**
     * Only the first crash reaches the listener. Later crashes go to fallbackHandler, or to
     * defaultHandler when install ran once.
     */
    private static void handleUncaughtException(Thread thread, Throwable ex) {
        if (installed) {
            (fallbackHandler != null ? fallbackHandler : defaultHandler).uncaughtException(thread, ex);
        } else {
            installed = true;
            if (listener != null) {
                listener.onCrash(ex);
            }

            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
