// Stand-in for the app check provider factory (device integrity).
package o;

public final class nx1 {

    private static final nx1 INSTANCE = new nx1();

    public static nx1 b() {
        return INSTANCE;
    }
}
