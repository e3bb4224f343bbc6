/*
 * Builds the JSON bodies for the REST calls from factory methods, each setting only the fields its
 * endpoint uses.
 */
package com.dormeto.model;

/**
 * JSON body of a REST request. Fields left null are not sent.
 */
public class ApiRequest {
    public String driverId;
    public String userId;
    /**
     * Boxed Double stays null unless set, so Gson leaves the coordinates out of bodies that are
     * not searches.
     */
    public Double latitude;
    public Double longitude;
    public String tripReference;

    public static ApiRequest search(String driverId, String userId, double latitude, double longitude) {
        ApiRequest request = new ApiRequest();
        request.driverId = driverId;
        request.userId = userId;
        request.latitude = latitude;
        request.longitude = longitude;
        return request;
    }

    public static ApiRequest accept(String driverId, Trip trip) {
        // An accept body is the bot-message body, the trip reference, with the driver added.
        ApiRequest request = sendMessageBot(trip);
        request.driverId = driverId;
        return request;
    }

    public static ApiRequest reject(String driverId, Trip trip) {
        // Reject sends the same body as accept; only the endpoint path it is posted to tells them
        // apart.
        return accept(driverId, trip);
    }

    public static ApiRequest sendMessageBot(Trip trip) {
        ApiRequest request = new ApiRequest();
        request.tripReference = trip.tripReference;
        return request;
    }
}
