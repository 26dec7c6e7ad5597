/*
 * Converts strings to and from Base64 through their UTF-8 bytes.
 */
package com.evsavio.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of the UTF-8 bytes of a string, on one line.
 */
public class Base64Coder {

    public static String encodeString(final String s) {
        try {
            return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch(final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    public static String decodeString(final String s) {
        try {
            // DEFAULT decoding also accepts line-wrapped input. Malformed Base64 makes
            // Base64.decode throw IllegalArgumentException.
            return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
        } catch(final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
