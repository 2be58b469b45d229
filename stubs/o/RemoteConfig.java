// Stand-in for the remote config service. There is no server to fetch from, so no value is ever
// fetched and every read falls back to the defaults given to setDefaults.
package o;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Only logs; Firebase Remote Config applies these settings to later fetches.
        Log.d("RemoteConfig", "minimum fetch interval: " + settings.getMinimumFetchIntervalInSeconds() + " s");
    }

    // Replaces the defaults
    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    // Completes with false: nothing new was activated
    public Task<Boolean> fetchAndActivate() {
        Log.d("RemoteConfig", "no server to fetch from; keeping the defaults");
        return Tasks.forResult(false);
    }

    // True for Boolean true or the text "true"
    public synchronized boolean getBoolean(String key) {
        Object value = defaults.get(key);
        // Firebase also counts text such as "1" or "yes" as true; here only "true" does.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    // The value as text, "" when absent
    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
