// Stand-in for the document store's set option "merge": fields given are merged into the stored
// document. DocumentReference.e with null options replaces the document instead.
package o;

public final class ri2 {

    private static final ri2 MERGE = new ri2();

    public static ri2 c() {
        return MERGE;
    }
}
