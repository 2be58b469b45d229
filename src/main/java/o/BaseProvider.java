/*
 * Stores the given ProviderConfig in a public final field that is fixed at construction.
 */
package o;

/**
 * Keeps the configuration it is built from.
 */
public class BaseProvider {
    public final ProviderConfig config;

    public BaseProvider(ProviderConfig config) {
        this.config = config;
    }
}
