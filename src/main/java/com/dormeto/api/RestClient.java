/*
 * Sends the trips REST calls as JSON POSTs, each on a new background thread, and turns 2xx answers
 * into DormeToListener callbacks. All four public calls go through post, which builds the URL from
 * the connection config's baseUrl, sends the userId header and hands the answer body to a per-call
 * handler. A Builder supplies the config, listener and userId; nothing is checked until a request
 * runs, so a missing config or URL shows up only as a logged failure.
 */
package com.dormeto.api;

import com.dormeto.listener.DormeToListener;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Config;
import com.dormeto.model.Trip;
import com.dormeto.utils.Logger;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Calls the trips REST API. Each call POSTs its request as JSON on a thread of its own and reports
 * success to the DormeToListener; failures are only logged.
 */
public class RestClient {

    /**
     * One Gson instance serves every request thread; Gson instances may be shared across threads.
     */
    private static final Gson GSON = new Gson();
    private final Config.ConnectionConfig connectionConfig;
    private final DormeToListener listener;
    private final String userId;

    /**
     * A 200 answer carries the trip; 204 means no trip, and Gson reads its empty body as null.
     */
    public void searchTrip(ApiRequest request) {
        post("/trips/search", request, body -> {
            Trip trip = GSON.fromJson(body, Trip.class);
            if (trip != null) {
                listener.onSearchTripApiResult(trip);
            } else {
                Logger.log("searchTrip: no trip");
            }
        });
    }

    public void acceptTrip(ApiRequest request) {
        post("/trips/accept", request, body -> listener.onAcceptTripApiResult());
    }

    public void rejectTrip(ApiRequest request) {
        post("/trips/reject", request, body -> listener.onRejectTripApiResult());
    }

    public void sendMessageBot(ApiRequest request) {
        post("/trips/message-bot", request, body -> Logger.log("sendMessageBot sent"));
    }

    /**
     * Hands the body of a 2xx answer to onSuccess; other answers and failures are only logged.
     */
    private void post(String path, ApiRequest request, Consumer<String> onSuccess) {
        // Each call gets its own thread, so calls can overlap and finish in any order, and every
        // listener callback runs on that thread, not on the main thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(connectionConfig.baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The user id goes in a request header as well as in the JSON body that some
                // requests carry.
                connection.setRequestProperty("userId", userId);
                // Closing the body stream before asking for the status finishes the upload;
                // getResponseCode then waits for the answer.
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Integer division groups the status codes, so 200 and 204 both give 2, while 404
                // gives 4 and 500 gives 5.
                if (status / 100 == 2) {
                    // A 204 answer has an empty body, so the handler gets "" and searchTrip reads
                    // it as no trip.
                    onSuccess.accept(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                } else {
                    // The body of a non-2xx answer is never read; only the status reaches the log.
                    Logger.log("POST " + path + " answered " + status);
                }
                connection.disconnect();
            } catch (Exception e) {
                // Failures thrown by the handler, including exceptions from listener callbacks,
                // land here as well as network and URL errors.
                Logger.log("POST " + path + " failed", e);
            }
        }).start();
    }

    private RestClient(Builder builder) {
        connectionConfig = builder.connectionConfig;
        listener = builder.listener;
        userId = builder.userId;
    }

    public static final class Builder {
        private Config.ConnectionConfig connectionConfig;
        private DormeToListener listener;
        private String userId;

        public Builder connectionConfig(Config.ConnectionConfig val) {
            connectionConfig = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public Builder userId(String val) {
            userId = val;
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
