// Stand-in for the performance monitoring trace: keeps its attributes and metrics and logs how
// long it ran when stopped.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    public final String name;
    public final Map<String, String> attributes = new HashMap<>();
    public final Map<String, Long> metrics = new HashMap<>();
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = System.nanoTime();
    }

    public void stop() {
        // Only logged; the real trace is sent to Performance Monitoring.
        Log.d("Trace", name + ": " + (System.nanoTime() - startedAt) / 1_000_000 + " ms " + attributes + " " + metrics);
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void incrementMetric(String metric, long by) {
        metrics.merge(metric, by, Long::sum);
    }
}
