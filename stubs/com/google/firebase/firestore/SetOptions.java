// Stand-in for the document store's set option "merge": fields given are merged into the stored
// document. DocumentReference.set with null options replaces the document instead.
package com.google.firebase.firestore;

/**
 * Only merge; Firestore also has mergeFields.
 */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
