/* Stand-in for Firestore's DocumentReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /**
     * Writes at once and returns nothing, unlike Firestore, whose set returns a Task that
     * completes later.
     */
    public void set(Map<String, Object> data) {
        firestore.write(collection, id, data);
    }

    public void delete() {
        firestore.write(collection, id, null);
    }
}
