// Stand-in for the cloud document store's client: documents are kept in memory, per collection
// and id, one store per process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // collection -> document id -> fields
    final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    // The collection at this path
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
