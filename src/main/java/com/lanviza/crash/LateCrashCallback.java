/*
 * Deletes a stored crash report file after the server accepts its upload; only onSuccess is
 * handled, so an unsent file stays for a later sendStoredCrashes pass.
 */
package com.lanviza.crash;

import com.lanviza.http.ResponseCallback;

import java.io.File;

final class LateCrashCallback extends ResponseCallback {
    private File file;

    LateCrashCallback(CrashHandler handler, File file) {
        this.file = file;
    }

    @Override
    public final void onSuccess(String response) {
        try {
            CrashHandler.logDebug("Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
            file.delete();
        } catch (Exception ex) {
        }
    }
}
