// Stand-in for the app's analytics service: its tracker keeps and logs the tracked events.
package o;

import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private final Tracker tracker = new Tracker();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public static final class Tracker {

        // Event name and a copy of its parameters, oldest first
        public final List<Map.Entry<String, Map<String, String>>> events = Collections.synchronizedList(new ArrayList<>());

        public void track(String event, Map<String, String> params) {
            events.add(new AbstractMap.SimpleEntry<>(event, new HashMap<>(params)));
            Log.d("Analytics", event + " " + params);
        }
    }
}
