/*
 * A final BaseProvider whose constructor hands ProviderDefaults.createDefaults() to the
 * superclass.
 */
package o;

public final class ProviderDelegate extends BaseProvider implements ProviderContract {
  public ProviderDelegate(ProviderConfig config) {
    super(ProviderDefaults.createDefaults());
  }
}
