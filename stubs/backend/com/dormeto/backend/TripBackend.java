/*
 * Stand-in for the trips backend, which can't be had here: its REST API (a JDK HttpServer) and its
 * socket.io server (netty-socketio), both on 127.0.0.1 at free ports, over trips held in memory.
 * Every change is also written to the Firestore stand-in's "trips" collection, so both trip
 * sources see the same trips. The start example and the tests run it.
 */
package com.dormeto.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripBackend {

    private static final Gson GSON = new Gson();
    private final Map<String, Map<String, Object>> trips = new HashMap<>();
    private final Map<String, Map<String, Object>> lastRequests = new HashMap<>();
    private final CollectionReference firestoreTrips;
    private HttpServer http;
    private SocketIOServer socket;

    public TripBackend(FirebaseFirestore firestore) {
        firestoreTrips = firestore.collection("trips");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/trips/", this::handle);
        http.start();

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        try (ServerSocket probe = new ServerSocket(0)) {
            configuration.setPort(probe.getLocalPort());
        }
        socket = new SocketIOServer(configuration);
        socket.addEventListener("join-room", Map.class, (client, data, ack) -> client.joinRoom((String) data.get("driverId")));
        // A message goes on to every room of the sender's, the sender included.
        socket.addEventListener("message", String.class, (client, message, ack) -> {
            for (String room : client.getAllRooms()) {
                if (!room.isEmpty()) {
                    socket.getRoomOperations(room).sendEvent("message", message);
                }
            }
        });
        socket.start();
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    public int roomSize(String driverId) {
        return socket.getRoomOperations(driverId).getClients().size();
    }

    public synchronized void addTrip(String tripReference, String origin, String destination, double price,
                                     double latitude, double longitude, String... callingDriver) {
        Map<String, Object> trip = new HashMap<>(Map.of("tripReference", tripReference, "origin", origin,
                "destination", destination, "price", price, "latitude", latitude, "longitude", longitude,
                "callingDriver", new ArrayList<>(Arrays.asList(callingDriver))));
        trip.put("driverId", null);
        trips.put(tripReference, trip);
        publish("added", trip, callingDriver(trip));
    }

    /**
     * The passenger withdraws the trip.
     */
    public synchronized void cancelTrip(String tripReference) {
        Map<String, Object> trip = trips.remove(tripReference);
        publish("removed", trip, callingDriver(trip));
        firestoreTrips.document(tripReference).delete();
    }

    public synchronized Map<String, Object> trip(String tripReference) {
        return trips.get(tripReference);
    }

    public synchronized Map<String, Object> lastRequest(String path) {
        return lastRequests.get(path);
    }

    @SuppressWarnings("unchecked")
    private List<String> callingDriver(Map<String, Object> trip) {
        return new ArrayList<>((List<String>) trip.get("callingDriver"));
    }

    private void publish(String type, Map<String, Object> trip, List<String> drivers) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        Map<String, Object> data = new HashMap<>(trip);
        data.put("callingDriver", callingDriver(trip));
        event.put("data", data);
        for (String driver : drivers) {
            socket.getRoomOperations(driver).sendEvent("trip-available", event);
        }
        if (trips.containsKey(trip.get("tripReference"))) {
            firestoreTrips.document((String) trip.get("tripReference")).set(trip);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer = null;
        synchronized (this) {
            lastRequests.put(path, body);
            String driverId = (String) body.get("driverId");
            Map<String, Object> trip = trips.get(body.get("tripReference"));
            if (path.equals("/trips/search")) {
                answer = nearestOpenTrip(driverId, (Double) body.get("latitude"), (Double) body.get("longitude"));
                status = answer == null ? 204 : 200;
            } else if (trip == null) {
                status = 404;
            } else if (path.equals("/trips/accept")) {
                if (trip.get("driverId") != null) {
                    status = 409;
                } else {
                    trip.put("driverId", driverId);
                    publish("removed", trip, callingDriver(trip));
                }
            } else if (path.equals("/trips/reject")) {
                ((List<?>) trip.get("callingDriver")).remove(driverId);
                publish("modified", trip, List.of(driverId));
            } else if (!path.equals("/trips/message-bot")) {
                status = 404;
            }
        }
        byte[] bytes = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<String, Object> nearestOpenTrip(String driverId, double latitude, double longitude) {
        return trips.values().stream()
                .filter(trip -> trip.get("driverId") == null && callingDriver(trip).contains(driverId))
                .min(Comparator.comparingDouble(trip -> Math.hypot((Double) trip.get("latitude") - latitude,
                        (Double) trip.get("longitude") - longitude)))
                .orElse(null);
    }
}
