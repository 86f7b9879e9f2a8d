/*
 * Reads per-process facts from the Linux /proc filesystem. listPids turns the numeric entries of
 * /proc into pid strings, and the other methods parse the "Uid:", "PPid:" and "Name:" lines of
 * /proc/<pid>/status. getUid stores every result in a static map, so uidOfPid and getLogcatPids
 * read a pid's uid from disk at most once. isLogcatProcess and getProcessName reread the file on
 * each call. Read and parse failures are swallowed and reported as -1, false or an empty string.
 */
package com.lanviza.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ProcessInfo {
    /**
     * Cache of uids read from /proc/pid/status, keyed by pid.
     */
    private static Map<Integer, Integer> pidUidCache = new HashMap<Integer, Integer>(64);

    /**
     * Returns the first value on the "Uid:" line, which the kernel lists as the real uid. For
     * example, "Uid:\t10057\t10057\t10057\t10057" splits on single whitespace characters into
     * ["Uid:", "10057", ...] and yields 10057. A missing file, a failed read or an absent Uid line
     * ends in -1.
     */
    public static int getUid(int pid) {
        BufferedReader status = null;
        try {
            if (pidUidCache.containsKey(pid)) {
                return pidUidCache.get(pid);
            }

            final String statusFile = "/proc/" + pid + "/status";
            String line;

            status = new BufferedReader(new FileReader(statusFile));
            while ((line = status.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    final String[] parts = line.split("\\s");
                    final int uid = Integer.valueOf(parts[1]).intValue();
                    pidUidCache.put(pid, uid);
                    status.close();
                    return uid;
                }
            }
            status.close();
        } catch (Exception e) {
        } finally {
            close(status);
        }

        // Failures are cached as well, so later calls for this pid return -1 without touching
        // /proc.
        pidUidCache.put(pid, -1);

        return -1;
    }

    /**
     * A pid that does not parse as an int gives -1 and leaves the cache untouched.
     */
    public static int uidOfPid(String pid) {
        try {
            return getUid(Integer.valueOf(pid).intValue());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Scans the status file afresh, without the cache, and returns false at the first of Uid, PPid
     * or Name that does not match. The uid must equal uid, the parent pid must be 1 and the name
     * must be exactly "logcat".
     */
    public static boolean isLogcatProcess(int pid, int uid) {
        boolean uidMatch = false;
        boolean ppidMatch = false;
        boolean nameMatch = false;

        BufferedReader status = null;
        try {
            final String statusFile = "/proc/" + pid + "/status";
            String line;

            status = new BufferedReader(new FileReader(statusFile));
            while ((line = status.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    final String[] parts = line.split("\\s");
                    final int lineUid = Integer.valueOf(parts[1]).intValue();

                    if (lineUid != uid) {
                        status.close();
                        return false;
                    }
                    uidMatch = true;
                }

                if (line.startsWith("PPid:")) {
                    final String[] parts = line.split("\\s");
                    final int linePpid = Integer.valueOf(parts[1]).intValue();

                    if (linePpid != 1) {
                        // parent process is not init
                        status.close();
                        return false;
                    }

                    ppidMatch = true;
                }

                if (line.startsWith("Name:")) {
                    final String[] parts = line.split("\\s");
                    final String lineName = parts[1];

                    if (!lineName.equals("logcat")) {
                        status.close();
                        return false;
                    }

                    nameMatch = true;
                }

                // Checked after every line, so true comes as soon as all three fields have
                // matched, whatever their order. A file that ends first, or any Throwable, gives
                // false.
                if (nameMatch && uidMatch && ppidMatch) {
                    status.close();
                    return true;
                }
            }
            status.close();
        } catch (Throwable e) {
        } finally {
            close(status);
        }

        return false;
    }

    /**
     * Each matching pid is appended with a leading comma, so processes 123 and 456 give
     * ",123,456", and no match gives "". Unlike isLogcatProcess, the parent pid is not checked.
     */
    public static String getLogcatPids(int targetUid) {
        String pids = "";

        for (Iterator it = listPids().iterator(); it.hasNext(); ) {
            String pid = (String) it.next();

            if (uidOfPid(pid) == targetUid) {
                if (getProcessName(pid).equals("logcat")) {
                    pids = pids + "," + pid;
                }
            }
        }

        return pids;
    }

    /**
     * Returns the text after "Name:" up to the next whitespace character, or "" when the file
     * cannot be read or lacks that line, so callers can compare the result without a null check.
     */
    private static String getProcessName(String pid) {
        BufferedReader status = null;
        try {
            final String statusFile = "/proc/" + pid + "/status";
            String line;

            status = new BufferedReader(new FileReader(statusFile));
            while ((line = status.readLine()) != null) {
                if (line.startsWith("Name:")) {
                    final String[] parts = line.split("\\s");
                    final String lineName = parts[1];
                    status.close();
                    return lineName;
                }
            }
            status.close();
        } catch (Exception e) {
        } finally {
            close(status);
        }

        return "";
    }

    /**
     * Closes a status file that a failed read or parse left open; closing it twice does no harm.
     */
    private static void close(BufferedReader status) {
        try {
            if (status != null) {
                status.close();
            }
        } catch (Exception e) {
        }
    }

    public static List listPids() {
        File procDir = new File("/proc/");
        String[] fileList = procDir.list();
        List pidList = new LinkedList();

        for (int i = 0; i < fileList.length; i++) {
            if (isNumeric(fileList[i])) {
                pidList.add(fileList[i]);
            }
        }

        return pidList;
    }

    /**
     * True when Integer.parseInt accepts the whole string, so /proc entries such as "self" or
     * "net" are skipped.
     */
    private static boolean isNumeric(String value) {
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
