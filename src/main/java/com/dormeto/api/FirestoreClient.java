/*
 * Watches Firestore for open trips that call one driver and turns documents entering or leaving
 * the query into listener calls. start initializes Firebase from the stored context, builds a
 * query on the trips collection and keeps the returned registration, which finish later removes.
 * Each snapshot's document changes are routed by type. An added document only signals that a trip
 * exists, a removed one passes its trip reference, and modified ones are ignored. Both paths first
 * extract a non-empty trip reference and drop the change when there is none.
 */
package com.dormeto.api;

import android.content.Context;

import com.dormeto.listener.DormeToListener;
import com.dormeto.utils.Logger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.Map;

/**
 * Listens to the Firestore "trips" collection for trips offered to one driver and passes them to
 * the DormeToListener. Nothing arrives until start() runs, and finish() stops delivery.
 */
public class FirestoreClient {

    private static final String TRIPS_COLLECTION = "trips";
    private final DormeToListener listener;
    private final Context context;
    /**
     * Matched against each trip's callingDriver array when start builds the query.
     */
    String driverId;
    /**
     * Set by start and read by finish; it stays null until start registers a listener, so calling
     * finish before start does nothing.
     */
    ListenerRegistration listenerRegistration;

    /**
     * Returns the tripReference entry as text, or null when the entry is absent or its text is
     * empty. Any exception while reading or logging is logged and also gives null, so callers only
     * need a null check.
     */
    private String getTripReference(Map<String, Object> data) {
        try {
            Logger.log("Received: " + data.toString());
            Object tripReferenceObj = data.get("tripReference");
            Logger.log("tripReference: " + tripReferenceObj);
            if (tripReferenceObj != null && !tripReferenceObj.toString().isEmpty()) {
                return tripReferenceObj.toString();
            }
        } catch (Exception e) {
            Logger.log("getTripReference error", e);
        }
        return null;
    }

    private void onTripAdded(Map<String, Object> data) {
        // The reference is only a presence check here; the listener learns that a trip exists but
        // not which one.
        String tripReference = getTripReference(data);
        if (tripReference == null) {
            return;
        }

        listener.onTripAvailable();
    }

    private void onTripRemoved(Map<String, Object> data) {
        try {
            String tripReference = getTripReference(data);
            if (tripReference == null) {
                return;
            }

            listener.onTripRemoved(tripReference);
        } catch (Exception error) {
            Logger.log("on Trip Removed", error);
        }
    }

    public void start() {
        FirebaseApp app = FirebaseApp.initializeApp(context);

        // With no app returned, nothing is registered, listenerRegistration stays null and finish
        // remains a no-op.
        if (app == null) {
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance(app);
        CollectionReference tripsReference = firestore.collection(TRIPS_COLLECTION);

        Logger.log("driverId: " + driverId);

        // Matches trips whose callingDriver array holds this driver and whose driverId is still
        // null, at most one at a time. When that trip gets a driver, or stops calling this driver,
        // it leaves the result set and arrives here as REMOVED.
        this.listenerRegistration = tripsReference
                .whereArrayContains("callingDriver", driverId)
                .whereEqualTo("driverId", null)
                .limit(1)
                .addSnapshotListener((querySnapshot, error) -> {
                    // Query errors are dropped without logging, and no changes are delivered for
                    // that snapshot.
                    if (error != null) {
                        return;
                    }

                    Logger.log("Start firestore listener");

                    for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                        Logger.log(dc.getType().toString());

                        switch (dc.getType()) {
                            case ADDED:
                                Logger.log("added");
                                onTripAdded(dc.getDocument().getData());
                                break;
                            // Edits that keep a trip inside the query neither re-announce it nor
                            // remove it.
                            case MODIFIED:
                                break;
                            case REMOVED:
                                Logger.log("removed");
                                onTripRemoved(dc.getDocument().getData());
                                break;
                        }
                    }
                });
    }

    public void finish() {
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }

    /**
     * Builder values are copied as given, with no null checks.
     */
    private FirestoreClient(Builder builder) {
        context = builder.context;
        driverId = builder.driverId;
        listener = builder.listener;
    }

    public static final class Builder {
        private String driverId;
        private Context context;
        private DormeToListener listener;

        public Builder() {
        }

        public Builder driverId(String val) {
            driverId = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public FirestoreClient build() {
            return new FirestoreClient(this);
        }
    }
}
