// Stand-in for the crash reporting service: keeps the custom keys and recorded exceptions, and
// logs what it is given.
package o;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public final Map<String, String> customKeys = Collections.synchronizedMap(new HashMap<>());
    public final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean collectionEnabled;

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable t) {
        recorded.add(t);
        Log.w("ErrorReporter", "recorded", t);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.d("ErrorReporter", key + " = " + value);
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d("ErrorReporter", "collection enabled: " + enabled);
    }

    public void log(String message) {
        Log.i("ErrorReporter", message);
    }
}
