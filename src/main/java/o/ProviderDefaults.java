/*
 * Returns a new, empty ProviderConfig on every call; nothing is cached.
 */
package o;

public final class ProviderDefaults {

    public static ProviderConfig createDefaults() {
        return new ProviderConfig();
    }
}
