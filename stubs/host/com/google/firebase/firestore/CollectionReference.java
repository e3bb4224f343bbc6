/* Stand-in for Firestore's CollectionReference: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, data -> true, Long.MAX_VALUE);
    }

    /**
     * A null id is passed through here, unlike Firestore, which throws on a null document path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collection, id);
    }
}
