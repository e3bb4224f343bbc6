/*
 * Stand-in for the Firestore SDK (not served here): an in-memory store per FirebaseApp with only the
 * members this library calls, plus the writer's side (DocumentReference.set and delete) that the
 * backend stand-in uses. Every write re-runs the listening queries and delivers their changes on
 * the main thread, as the SDK does.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        if (app.firestore == null) {
            app.firestore = new FirebaseFirestore();
        }
        return app.firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized TreeMap<String, Map<String, Object>> documents(String collection) {
        return new TreeMap<>(collections.computeIfAbsent(collection, name -> new TreeMap<>()));
    }

    /**
     * Stores a copy of data, or deletes the document when data is null.
     */
    synchronized void write(String collection, String id, Map<String, Object> data) {
        TreeMap<String, Map<String, Object>> documents = collections.computeIfAbsent(collection, name -> new TreeMap<>());
        if (data == null) {
            documents.remove(id);
        } else {
            Map<String, Object> copy = new HashMap<>(data);
            copy.replaceAll((key, value) -> value instanceof List ? new ArrayList<>((List<?>) value) : value);
            documents.put(id, copy);
        }
        for (Watch watch : watches) {
            watch.refresh(false);
        }
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(query, listener);
        watches.add(watch);
        watch.refresh(true);
        return () -> watches.remove(watch);
    }

    private class Watch {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        Map<String, Map<String, Object>> last = new LinkedHashMap<>();

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * Compares the query's result with the last one; the first snapshot is sent even when empty.
         */
        void refresh(boolean first) {
            Map<String, Map<String, Object>> now = query.run();
            List<DocumentChange> changes = new ArrayList<>();
            last.forEach((id, data) -> {
                if (!now.containsKey(id)) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, data));
                }
            });
            now.forEach((id, data) -> {
                Map<String, Object> old = last.get(id);
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, data));
                } else if (!old.equals(data)) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, data));
                }
            });
            last = now;
            if (first || !changes.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (watches.contains(this)) {
                        listener.onEvent(new QuerySnapshot(changes), null);
                    }
                });
            }
        }
    }
}
