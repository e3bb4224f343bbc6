/*
 * Turns trip events from the socket held by SocketManager into listener calls for one driver.
 * searchTrip binds to the trip-available event and connect binds to the message event. Both
 * payloads go through onMessageReceived, which parses the JSON, reads its type and routes it to
 * onTripAdded or onTripRemoved. After binding, each path joins the driver's room at once when the
 * socket is connected, otherwise on the next connect event. disconnect only unbinds the two event
 * handlers.
 */
package com.dormeto.api;

import com.dormeto.SocketManager;
import com.dormeto.listener.DormeToListener;
import com.dormeto.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives trip events over the shared socket from SocketManager and passes them to the
 * DormeToListener. It never opens or closes the socket itself.
 */
public class SocketClient {

    private final DormeToListener listener;
    private Socket socket;
    /**
     * Used both as the room id and as the entry looked for in callingDriver; searchTrip overwrites
     * the value given to the builder.
     */
    private String driverId;

    /**
     * Expects args[0] to be a JSON string with a string type and a data object. Lowercasing makes
     * the type case-insensitive. A modified event is decided by membership: with driverId d2, a
     * callingDriver of [d1, d2] counts as added, while [d1] or a missing list counts as removed.
     * Unknown types do nothing. Only JSON syntax errors are caught here; other exceptions reach
     * the caller.
     */
    private final Emitter.Listener onMessageReceived = args -> {
        String jsonReceived = (String) args[0];

        try {
            Gson gson = new Gson();
            Map<String, Object> response = gson.fromJson(jsonReceived, Map.class);

            if (!response.containsKey("type") || !(response.get("type") instanceof String)) {
                return;
            }

            String responseType = ((String) response.get("type")).toLowerCase();

            Map<String, Object> data = (Map<String, Object>) response.get("data");
            List<String> callingDriver = (List<String>) data.get("callingDriver");

            Logger.log("type received: " + responseType);

            if ("added".equals(responseType)) {
                onTripAdded(response);
            } else if ("removed".equals(responseType)) {
                onTripRemoved(response);
            } else if ("modified".equals(responseType) && callingDriver != null && callingDriver.contains(driverId)) {
                onTripAdded(response);
            } else if ("modified".equals(responseType) && (callingDriver == null || !callingDriver.contains(driverId))) {
                onTripRemoved(response);
            }

        } catch (JsonSyntaxException e) {
            Logger.log("Failed to parse JSON message: " + e.getMessage());
        }
    };

    /**
     * Returns the tripReference text, or null when data, the entry or its text is missing or
     * empty.
     */
    private String getTripReference(Map<String, Object> data) {
        if (data != null) {
            Object tripReferenceObj = data.get("tripReference");
            if (tripReferenceObj != null && !tripReferenceObj.toString().isEmpty()) {
                return tripReferenceObj.toString();
            }
        }
        return null;
    }

    /**
     * Takes the whole message and reads its data map; like the Firestore path, it only signals
     * that a trip exists.
     */
    private void onTripAdded(Map<String, Object> response) {
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        String tripReference = getTripReference(data);
        Logger.log("tripReference entrando: " + tripReference);

        if (tripReference == null) {
            return;
        }

        listener.onTripAvailable();
    }

    /**
     * Failures here, including a data value that is not a map, are logged rather than thrown back
     * into the socket handler.
     */
    private void onTripRemoved(Map<String, Object> response) {
        try {
            Map<String, Object> data = (Map<String, Object>) response.get("data");
            String tripReference = getTripReference(data);
            Logger.log("tripReference removendo: " + tripReference);

            if (tripReference == null) {
                return;
            }

            listener.onTripRemoved(tripReference);
        } catch (Exception error) {
            Logger.log("on Trip Removed", error);
        }
    }

    public void searchTrip(String driverId) {
        this.driverId = driverId;
        socket = SocketManager.getSocket();
        if (socket == null) {
            Logger.log("SocketClient.searchTrip: socket não disponível — chame connectSocket antes");
            return;
        }

        // Removing any earlier handler first keeps repeated calls from stacking handlers and
        // delivering each event several times.
        socket.off("trip-available");

        // Listener para eventos "trip-available"
        socket.on("trip-available", args -> {
            Logger.log("Evento trip-available recebido");
            // Only JSONObject payloads are forwarded. They are turned back into a string because
            // onMessageReceived casts args[0] to String, and the try block catches whatever
            // onMessageReceived lets through.
            if (args[0] instanceof JSONObject) {
                JSONObject tripData = (JSONObject) args[0];
                try {
                    onMessageReceived.call(tripData.toString());
                } catch (Exception e) {
                    Logger.log("Failed to process received data: " + e.getMessage());
                }
            }
        });

        // The room is joined now if the socket is connected, else as soon as it connects.
        if (socket != null && socket.connected()) {
            joinDriverRoom();
        } else {
            // once runs the join a single time, on the next connect.
            socket.once(Socket.EVENT_CONNECT, args -> joinDriverRoom());
        }
    }

    public void connect() {
        socket = SocketManager.getSocket();
        if (socket == null) {
            Logger.log("SocketClient.connect: socket não disponível — chame connectSocket antes");
            return;
        }

        // Same unbind-then-bind step as searchTrip, so repeated connect calls leave one message
        // handler.
        socket.off("message");
        socket.on("message", this.onMessageReceived);

        if (socket != null && socket.connected()) {
            joinDriverRoom();
        } else {
            socket.once(Socket.EVENT_CONNECT, args -> joinDriverRoom());
        }
    }

    /**
     * The socket reference is kept, so a later connect or searchTrip can rebind the handlers.
     */
    public void disconnect() {
        if (socket != null) {
            socket.off("trip-available");
            socket.off("message");
        }
    }

    /**
     * Messages sent while disconnected, or before connect or searchTrip has fetched the socket,
     * are dropped without a log.
     */
    public void sendMessage(String message) {
        if (socket != null && socket.connected()) {
            socket.emit("message", message);
            Logger.log("Mensagem enviada");
        }
    }

    /**
     * Ingressa em uma sala específica
     *
     * @param roomId O ID da sala para ingressar
     */
    public void joinRoom(String roomId) {
        // Needs a connected socket and a non-empty id, otherwise it only logs. The room id is sent
        // under the driverId key of the join-room payload.
        if (socket != null && socket.connected() && roomId != null && !roomId.isEmpty()) {
            try {
                socket.emit("join-room", new JSONObject().put("driverId", roomId));
                Logger.log("Joined room: " + roomId);
            } catch (JSONException e) {
                Logger.log("Error creating join-room object: " + e.getMessage());
            }
        } else {
            Logger.log("Cannot join room - socket not connected or roomId is invalid");
        }
    }

    /**
     * Uses the current driverId, so the argument last given to searchTrip takes precedence over
     * the builder value.
     */
    public void joinDriverRoom() {
        if (driverId != null && !driverId.isEmpty()) {
            joinRoom(driverId);
        } else {
            Logger.log("Cannot join driver room - driverId is null or empty");
        }
    }

    /**
     * No socket is taken here; it is fetched from SocketManager on searchTrip or connect.
     */
    private SocketClient(Builder builder) {
        driverId = builder.driverId;
        listener = builder.listener;
    }

    public static final class Builder {
        private String driverId;
        private DormeToListener listener;

        public Builder driverId(String val) {
            driverId = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public SocketClient build() {
            return new SocketClient(this);
        }
    }
}
