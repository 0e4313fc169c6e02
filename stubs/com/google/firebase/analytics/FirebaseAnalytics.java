// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: the app only
// obtains the instance; events go to the app's own server through analytics.*.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
