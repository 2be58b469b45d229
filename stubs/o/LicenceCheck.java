// Stand-in for the dashboard's licence checker: no licence server or key here, so it always refuses.
package o;

public final class LicenceCheck {

    public static boolean allow(String licenceKey, byte[] salt) {
        return false;
    }
}
