/* Stand-in for Firestore's QueryDocumentSnapshot: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot {

    private final Map<String, Object> data;

    /**
     * Takes only the fields, so unlike the SDK's snapshot it has no getId.
     */
    QueryDocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return new HashMap<>(data);
    }
}
