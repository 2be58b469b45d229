/*
 * Checks two small classes. ActionRegistry.find goes through registrations in order and returns
 * the first handler bound to the queried class or one of its supertypes, or null. ProviderDelegate
 * builds its config from defaults instead of keeping the instance passed in, and it also does so
 * when given null.
 */
package o;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The handler registry and the provider delegate. */
public class ProviderAndRegistryTest {

    @Test
    public void findGivesTheFirstBindingForTheClassOrASupertype() {
        // Three anonymous subclasses give distinct instances, so assertSame can tell which binding
        // find returned.
        ActionHandler text = new ActionHandler() {}, string = new ActionHandler() {}, number = new ActionHandler() {};
        ActionRegistry registry = new ActionRegistry();
        registry.register(CharSequence.class, text);
        registry.register(String.class, string);
        registry.register(Number.class, number);
        // CharSequence was registered before String.
        assertSame(text, registry.find(String.class));
        assertSame(text, registry.find(CharSequence.class));
        // Integer is a Number, so the Number binding matches through the supertype.
        assertSame(number, registry.find(Integer.class));
        // Object is a supertype of every registered class, not a subtype, so nothing matches and
        // null comes back.
        assertNull(registry.find(Object.class));

    }

    @Test
    public void delegateIsBuiltFromTheDefaults() {
        ProviderConfig given = new ProviderConfig();
        // assertNotSame proves only that the delegate holds a different instance, not what it
        // contains.
        assertNotSame(given, new ProviderDelegate(given).config);
        assertNotNull(new ProviderDelegate(null).config);
    }
}
