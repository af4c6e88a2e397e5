/*
 * Small shared helpers: URL-encoding a string as UTF-8, and sleeping without losing an interrupt.
 */
package com.tencent.bugly.symtabtool.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Utils {
    public static String urlEncodeString(String str) {
        try {
            // Form encoding: a space becomes "+" and each non-ASCII character becomes %XX escapes
            // of its UTF-8 bytes.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
