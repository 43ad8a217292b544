/*
 * STAND-IN for Firebase Analytics (its server is not here): it keeps the logged events (name and
 * parameters) and the user properties in memory, while collection is enabled.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Events and user properties stay in in-memory fields instead of being sent; names go unchecked
 * against the SDK's limits, and a null property value is stored, not cleared.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new LinkedHashMap<>();
    private boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled)
            events.add(new Pair<>(name, params));
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled)
            userProperties.put(name, value);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String CONTENT_TYPE = "content_type";
        public static final String INDEX = "index";
        public static final String GROUP_ID = "group_id";
        public static final String METHOD = "method";
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }
}
