// Stand-in for the document store's document reference: set (with or without merge) and update
// act on the in-memory store at once; FieldValue values are applied to the stored field.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    // The document id
    public String getId() {
        return id;
    }

    // Set: merges the fields with SetOptions.merge(), replaces the document with null options
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (store.collections) {
            Map<String, Object> old = options != null ? docs().get(id) : null;
            Map<String, Object> doc = old == null ? new HashMap<>() : old;
            data.forEach((field, value) -> put(doc, field, value));
            docs().put(id, doc);
        }
        Log.d("Firestore", "set " + collection + "/" + id);
        return Tasks.forResult(null);
    }

    // Update of one field: fails when the document does not exist
    public Task<Void> update(String field, Object value) {
        synchronized (store.collections) {
            Map<String, Object> doc = docs().get(id);
            if (doc == null) {
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + collection + "/" + id));
            }
            put(doc, field, value);
        }
        Log.d("Firestore", "updated " + collection + "/" + id + " " + field);
        return Tasks.forResult(null);
    }

    // A copy of the stored fields, or null when the document does not exist
    public Map<String, Object> data() {
        synchronized (store.collections) {
            Map<String, Object> doc = docs().get(id);
            return doc == null ? null : new HashMap<>(doc);
        }
    }

    private Map<String, Map<String, Object>> docs() {
        return store.collections.computeIfAbsent(collection, k -> new HashMap<>());
    }

    private static void put(Map<String, Object> doc, String field, Object value) {
        doc.put(field, value instanceof FieldValue ? ((FieldValue) value).apply(doc.get(field)) : value);
    }
}
