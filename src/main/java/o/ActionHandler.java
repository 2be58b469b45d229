package o;

/**
 * A handler that ActionRegistry stores; its callers hand in the implementations.
 */
public interface ActionHandler {
}
