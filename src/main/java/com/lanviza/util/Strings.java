/*
 * Stateless string helpers: comma joins, UTF-8 URL encoding and decoding, lowercase hex of bytes,
 * and an email-format check using Android's pattern.
 */
package com.lanviza.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Strings {
    /**
     * Elements are cast to String and separated by a bare comma, so ["a", "b"] gives "a,b" and an
     * empty list gives "". A null element appears as "null".
     */
    public static String join(List list) {
        StringBuilder buf = new StringBuilder();

        boolean first = true;

        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();

            if (!first) {
                buf.append(',');
            }

            buf.append(s);
            first = false;
        }

        return buf.toString();
    }

    private static String joinArray(String[] strings) {
        List list = Arrays.asList(strings);

        StringBuilder buf = new StringBuilder();

        boolean first = true;

        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();

            if (!first) {
                buf.append(',');
            }

            buf.append(s);
            first = false;
        }

        return buf.toString();
    }

    /**
     * Returns null instead of throwing if encoding fails.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }

    public static String urlDecode(String s) {
        try {
            // translate \xNN escapes into %NN
            String escaped = s.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1");
            // Any decoding failure, such as a malformed % sequence, returns the input unchanged;
            // "+" decodes to a space.
            return URLDecoder.decode(escaped, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        int i;
        for (i = 0; i < b.length; ++i) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two digits with any
            // leading zero. Byte 0x0A gives 266, then "10a", then "0a". The 0xFF mask first maps
            // negative bytes to 128–255.
            sb.append(Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Appends each element through its toString, unlike join, which casts each element to String.
     */
    private static String joinObjects(List objects) {
        StringBuilder buf = new StringBuilder();

        boolean first = true;

        for (Iterator iterator = objects.iterator(); iterator.hasNext(); ) {
            Object s = iterator.next();

            if (!first) {
                buf.append(',');
            }

            first = false;
            buf.append(s);
        }

        return buf.toString();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
