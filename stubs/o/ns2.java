// Stand-in for the services library's task: one that is already finished, holding a result or an
// exception. Listeners added to it run at once.
package o;

public class ns2<T> {

    public interface a<T> {
        void a(ns2<T> task);
    }

    public interface b<T> {
        void a(T result);
    }

    public interface c {
        void a(Exception e);
    }

    private final T result;
    private final Exception exception;

    private ns2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> ns2<T> forResult(T result) {
        return new ns2<>(result, null);
    }

    public static <T> ns2<T> forException(Exception e) {
        return new ns2<>(null, e);
    }

    // True when the task succeeded
    public boolean o() {
        return exception == null;
    }

    public T l() {
        return result;
    }

    // On complete, success or failure
    public ns2<T> c(a<T> listener) {
        listener.a(this);
        return this;
    }

    // On success
    public ns2<T> g(b<? super T> listener) {
        if (o()) listener.a(result);
        return this;
    }

    // On failure
    public ns2<T> e(c listener) {
        if (!o()) listener.a(exception);
        return this;
    }
}
