// Stand-in for the app check service: keeps the provider factory installed on it.
package o;

import android.util.Log;

public final class xi0 {

    private static final xi0 INSTANCE = new xi0();

    public volatile nx1 factory;

    public static xi0 c() {
        return INSTANCE;
    }

    // Installs the provider factory
    public void e(nx1 factory) {
        this.factory = factory;
        Log.d("AppCheck", "provider factory installed");
    }
}
