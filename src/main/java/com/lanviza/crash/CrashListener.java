package com.lanviza.crash;

/**
 * Hears the first uncaught exception that GlobalCrashHandler catches.
 */
public interface CrashListener {

    void onCrash(Throwable throwable);
}
