/*
 * Returns fixed values through static getters; nothing is computed or stored. d() and c() are
 * parallel arrays, so index 0 pairs the single premium-request product with 5 icons.
 */
package o;

/**
 * The app's purchase settings for the dashboard (read by MainActivity.r0()). No licence key is
 * made, so the licence check always refuses.
 */
public final class ia1 {

    // Licence check on
    public static boolean f() {
        return true;
    }

    // Licence key: none
    public static String b() {
        return "";
    }

    // Salt
    public static byte[] e() {
        return new byte[0];
    }

    // Donation product ids: none
    public static String[] a() {
        return new String[0];
    }

    // Premium-request product ids
    public static String[] d() {
        return new String[]{ "premium_request_5" };
    }

    // Icons per premium-request product
    public static int[] c() {
        return new int[]{ 5 };
    }
}
