/*
 * Turns throwables and stack-trace arrays into text: the full printed trace, the first line of a
 * message, or one element per line. Each formatter writes through a PrintWriter into a
 * StringWriter and returns the buffer's contents.
 */
package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraces {
    /**
     * Captures the whole trace, including causes, exactly as printStackTrace writes it.
     */
    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Cuts at the first newline, e.g. "Boom\nat X" gives "Boom"; text with no newline is returned
     * whole.
     */
    public static String firstLine(String reason) {
        // leave only the first line
        int reasonIndex = reason.indexOf('\n');
        if (reasonIndex >= 0) {
            reason = reason.substring(0, reasonIndex);
        }
        return reason;
    }

    /**
     * One element a line.
     */
    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printElements(stackTrace, pw);
        return sw.toString();
    }

    /**
     * Uses each element's toString form.
     */
    private static void printElements(StackTraceElement[] stackTraceElements, PrintWriter pw) {
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            pw.println(stackTraceElement);
        }
    }
}
