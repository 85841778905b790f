/*
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not rebuilt): keeps no logs.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Drops the message in this stub; Crashlytics keeps it for the next crash report.
     */
    public void log(String message) {
    }
}
