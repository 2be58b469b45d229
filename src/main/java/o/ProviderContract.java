package o;

/**
 * Marker type that providers such as ProviderDelegate implement.
 */
public interface ProviderContract {
}
