// Stand-in for the performance monitoring service: hands out traces.
package o;

import com.google.firebase.perf.metrics.Trace;

public final class Performance {

    private static final Performance INSTANCE = new Performance();

    public static Performance getInstance() {
        return INSTANCE;
    }

    // A trace not yet started
    public Trace createTrace(String name) {
        return new Trace(name);
    }

    // A trace already started
    public static Trace newTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
