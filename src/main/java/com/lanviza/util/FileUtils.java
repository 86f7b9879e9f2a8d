package com.lanviza.util;

import com.lanviza.SdkConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's contents. A failure is logged and the file may be left incomplete.
     */
    public static void writeFile(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            android.util.Log.e(SdkConstants.LOG_TAG, "Could not write " + file, e);
        }
    }
}
