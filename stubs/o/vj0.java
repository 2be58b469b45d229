// Stand-in for the installation id service: one random id, made once and kept for the process.
package o;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class vj0 {

    private static final vj0 INSTANCE = new vj0();

    private final String id = UUID.randomUUID().toString();

    public static vj0 q() {
        return INSTANCE;
    }

    // The installation id, as a finished task
    public Task<String> c() {
        return Tasks.forResult(id);
    }
}
