/* Stand-in for Firestore's Query: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {

    final FirebaseFirestore firestore;
    final String collection;
    private final Predicate<Map<String, Object>> filter;
    private final long limit;

    Query(FirebaseFirestore firestore, String collection, Predicate<Map<String, Object>> filter, long limit) {
        this.firestore = firestore;
        this.collection = collection;
        this.filter = filter;
        this.limit = limit;
    }

    public Query whereArrayContains(String field, Object value) {
        return new Query(firestore, collection, filter.and(data -> data.get(field) instanceof List
                && ((List<?>) data.get(field)).contains(value)), limit);
    }

    /**
     * Equality to null matches a field that holds null, not a missing one.
     */
    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collection, filter.and(data -> data.containsKey(field)
                && Objects.equals(data.get(field), value)), limit);
    }

    /**
     * A zero or negative limit is accepted and simply yields no documents, unlike Firestore, which
     * throws for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collection, filter, limit);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    Map<String, Map<String, Object>> run() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        firestore.documents(collection).forEach((id, data) -> {
            if (result.size() < limit && filter.test(data)) {
                result.put(id, data);
            }
        });
        return result;
    }
}
