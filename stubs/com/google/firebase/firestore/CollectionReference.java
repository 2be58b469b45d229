// Stand-in for the document store's collection reference.
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    // The document with this id
    public DocumentReference document(String id) {
        // Ids with slashes aren't split, unlike Firestore.
        return new DocumentReference(store, path, id);
    }
}
