// Stand-in for the document store's field values that are worked out at the time of the write:
// array union, server time and increment. DocumentReference applies them to the stored value.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

public final class FieldValue {

    private final UnaryOperator<Object> op;

    private FieldValue(UnaryOperator<Object> op) {
        this.op = op;
    }

    // Array union: adds the elements the stored list lacks
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(current -> {
            List<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
            for (Object element : elements) {
                if (!list.contains(element)) list.add(element);
            }
            return list;
        });
    }

    // Server time: the time of the write
    public static FieldValue serverTimestamp() {
        // Device time, not the server's Timestamp as in Firestore.
        return new FieldValue(current -> new Date());
    }

    // Increment: adds n to the stored number, 0 when absent
    public static FieldValue increment(long n) {
        // A stored 1.5 plus 1 gives 2 here and 2.5 in Firestore.
        return new FieldValue(current -> (current instanceof Number ? ((Number) current).longValue() : 0L) + n);
    }

    // The value to store in place of the current one
    public Object apply(Object current) {
        return op.apply(current);
    }
}
