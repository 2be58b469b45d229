/*
 * Keeps a list of type-to-ActionHandler bindings in registration order. find returns the handler
 * of the first binding whose type is the given class or one of its supertypes, or null when none
 * matches. Both methods lock on the registry.
 */
package o;

import java.util.ArrayList;
import java.util.List;

public class ActionRegistry {
  public final List<Binding> entries = new ArrayList<>();

  public static final class Binding {
    public final Class handledType;
    public final ActionHandler handler;

    public Binding(Class cls, ActionHandler handler) {
      this.handledType = cls;
      this.handler = handler;
    }

    public boolean handles(Class cls) {
      return this.handledType.isAssignableFrom(cls);
    }
  }

  public synchronized void register(Class type, ActionHandler handler) {
    entries.add(new Binding(type, handler));
  }

  public synchronized ActionHandler find(Class clz) {
    int size = entries.size();
    for (int i = 0; i < size; i++) {
      Binding b = entries.get(i);
      if (b.handles(clz)) {
        return b.handler;
      }
    }
    return null;
  }
}
