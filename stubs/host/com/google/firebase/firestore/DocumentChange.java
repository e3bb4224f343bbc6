/* Stand-in for Firestore's DocumentChange: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Unlike the SDK's DocumentChange, this stub has no getOldIndex or getNewIndex.
 */
public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, Map<String, Object> data) {
        this.type = type;
        this.document = new QueryDocumentSnapshot(data);
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
