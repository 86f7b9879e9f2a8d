/*
 * Checks small helpers on their own: the join, decode, hex and email helpers in Strings,
 * ProcessInfo's readings of /proc, ViewNode's JSON form and the formatting in StackTraces. The
 * process test compares ProcessInfo with what it reads itself from /proc/self, so it needs a Linux
 * host with /proc.
 */
package com.lanviza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void stringsJoinDecodeHexAndEmail() {
        // Null entries are joined as "null", and an empty list gives an empty string.
        assertEquals("a,b,null", Strings.join(Arrays.asList("a", "b", null)));
        assertEquals("", Strings.join(Collections.emptyList()));
        // Backslash-x hex escapes, plus signs and percent escapes are all decoded, while a percent
        // with no digits after it is kept as it is.
        assertEquals("A b/", Strings.urlDecode("\\x41+b%2F"));
        assertEquals("100%", Strings.urlDecode("100%"));
        // Each byte gives two lowercase digits, zero padded: 0, 10 and 255 give 00, 0a and ff.
        assertEquals("000aff", Strings.toHex(new byte[]{0, 10, (byte) 255}));
        assertTrue(Strings.isValidEmail("jane@example.com"));
        assertFalse(Strings.isValidEmail("jane@"));
        assertFalse(Strings.isValidEmail(""));
    }

    @Test
    public void processInfoReadsThisMachinesProc() throws Exception {
        // The canonical path of /proc/self names this process's pid.
        String pid = new File("/proc/self").getCanonicalFile().getName();
        String uidLine = Files.readAllLines(new File("/proc/self/status").toPath()).stream()
                .filter(line -> line.startsWith("Uid:")).findFirst().get();
        // The first number after Uid: is the real uid.
        int uid = Integer.parseInt(uidLine.split("\\s+")[1]);

        assertEquals(uid, ProcessInfo.uidOfPid(pid));
        assertTrue(ProcessInfo.listPids().contains(pid));
        assertFalse(ProcessInfo.isLogcatProcess(Integer.parseInt(pid), uid));
        // A pid with no process, or a name that is not a number, gives -1.
        assertEquals(-1, ProcessInfo.getUid(Integer.MAX_VALUE));
        assertEquals(-1, ProcessInfo.uidOfPid("self"));
        // This JVM is not logcat, so no logcat pid is found for its uid.
        assertEquals("", ProcessInfo.getLogcatPids(uid));
    }

    @Test
    public void viewNodeBuildsTheViewsJson() throws Exception {
        ViewNode child = new ViewNode();
        child.setName("Button");
        child.setVisibility(View.GONE);
        ViewNode root = new ViewNode();
        root.setName("Frame");
        root.setX(1);
        root.setY(2);
        root.setWidth(30);
        root.setHeight(40);
        root.setText("hi");
        root.setAlpha(0.5f);
        root.setEnabled(true);
        root.setVisibility(View.VISIBLE);
        root.addChild(child);

        // The node's text is parsed back as JSON to check the keys it writes.
        JSONObject json = new JSONObject(root.toString());
        assertEquals("Frame", json.getString("name"));
        assertEquals(40, json.getInt("height"));
        assertEquals(0.5, json.getDouble("alpha"), 0);
        assertEquals("VISIBLE", json.getString("visibility"));
        // Children are nested under children, and their visibility is also given by name.
        assertEquals("GONE", json.getJSONArray("children").getJSONObject(0).getString("visibility"));
        root.setVisibility(12345);
        // An unknown visibility code removes the key rather than storing a number.
        assertFalse(root.has("visibility"));
    }

    @Test
    public void stackTracesKeepCausesAndFirstLines() {
        Exception e = new IllegalStateException("outer", new RuntimeException("inner"));
        String trace = StackTraces.getStackTraceString(e);
        assertTrue(trace.contains("Caused by: java.lang.RuntimeException: inner"));
        assertEquals("java.lang.IllegalStateException: outer", StackTraces.firstLine(trace));
        assertEquals("no newline", StackTraces.firstLine("no newline"));
        // One line per stack element, in order, each the element's own toString.
        String[] lines = StackTraces.formatStackTrace(e.getStackTrace()).split(System.lineSeparator());
        assertEquals(e.getStackTrace().length, lines.length);
        assertEquals(e.getStackTrace()[0].toString(), lines[0]);
    }
}
