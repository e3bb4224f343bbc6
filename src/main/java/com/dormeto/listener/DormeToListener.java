package com.dormeto.listener;

import com.dormeto.model.Trip;

/**
 * Receives the bubble's, the popup's, the trip sources' and the REST client's events. Every
 * method does nothing by default, so a listener overrides only what it needs.
 */
public abstract class DormeToListener {

    public void onBubbleTap() {
    }

    public void onBubbleRemove() {
    }

    public void onBubbleInsideTrash() {
    }

    public void onTripAvailable() {
    }

    public void onTripRemoved(String tripReference) {
    }

    public void onSearchTripApiResult(Trip trip) {
    }

    public void onAcceptTripApiResult() {
    }

    public void onRejectTripApiResult() {
    }

    public void onPopupAcceptTrip(Trip trip) {
    }

    public void onPopupRejectTrip(Trip trip) {
    }

    public void onUpdateLocation(double latitude, double longitude) {
    }
}
