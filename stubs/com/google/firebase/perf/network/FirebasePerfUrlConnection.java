// Stand-in for the performance monitoring network wrapper: logs the address and hands the
// connection back as it is.
package com.google.firebase.perf.network;

import android.util.Log;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        Log.d("FirebasePerf", "connection to " + connection.getURL());
        // Not wrapped, unlike the real instrument.
        return connection;
    }
}
