// Stand-in for the installation id service: one random id, made once and kept for the process.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstallations {

    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    /**
     * New for each process; the real id persists across launches.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    // The installation id, as a finished task
    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
