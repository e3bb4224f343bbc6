/*
 * Stand-in for React Native's UiThreadUtil (react-android), which the host app brings in a real
 * build: only the member this library calls.
 */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {

    /**
     * Posts the runnable to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
