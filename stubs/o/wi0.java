// Stand-in for the services library's set-up call.
package o;

import android.content.Context;
import android.util.Log;

public final class wi0 {

    public static volatile boolean initialized;

    public static void q(Context context) {
        initialized = true;
        Log.d("Services", "set up for " + context.getPackageName());
    }
}
