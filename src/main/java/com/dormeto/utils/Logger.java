package com.dormeto.utils;

import android.util.Log;

/**
 * Writes the library's messages to the Android log under one tag.
 */
public final class Logger {

    private static final String TAG = "DormeTo";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Exception error) {
        Log.e(TAG, message, error);
    }
}
