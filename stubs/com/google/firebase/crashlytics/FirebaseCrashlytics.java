/*
 * STAND-IN for Firebase Crashlytics (its server is not here): it keeps what the app reports (log
 * lines, custom keys, recorded exceptions) in memory, while collection is enabled.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final Map<String, Object> customKeys = new LinkedHashMap<>();
    public final List<Throwable> recordedExceptions = new ArrayList<>();
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        if (collectionEnabled)
            logs.add(message);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, float value) {
        customKeys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled)
            recordedExceptions.add(throwable);
    }
}
