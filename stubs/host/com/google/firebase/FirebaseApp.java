/*
 * Stand-in for the Firebase SDK's FirebaseApp (not served here): only the members this library and
 * its tests call. Unlike the SDK, initializeApp(context, options) replaces the default app, and with
 * it the Firestore stand-in's in-memory store.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

public class FirebaseApp {

    private static FirebaseApp defaultApp;
    public FirebaseFirestore firestore;

    /**
     * The default app, made from the google_app_id string resource when there is none yet; null
     * when neither exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        int appId = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (defaultApp == null && appId != 0) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
