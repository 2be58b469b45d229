package o;

/**
 * The configuration a provider is built from.
 */
public class ProviderConfig {
}
