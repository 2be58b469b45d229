// Stand-in for the analytics service's client: keeps and logs the user properties and events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public volatile boolean collectionEnabled;
    public final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
    // Event name and its parameters, oldest first
    public final List<Map.Entry<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d("FirebaseAnalytics", "collection enabled: " + enabled);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.d("FirebaseAnalytics", name + " = " + value);
    }

    /**
     * Events are only kept and logged here; the real client uploads them to the analytics service.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new AbstractMap.SimpleEntry<>(name, params));
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
