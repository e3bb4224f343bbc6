/*
 * Registers itself for GPS updates with the LocationManager and forwards each fix's latitude and
 * longitude to the DormeToListener. start() asks for updates at the configured interval with
 * callbacks on the main looper, and finish() removes them; both act on this one listener object,
 * so finish() after start() ends the flow. A missing permission is logged instead of thrown.
 */
package com.dormeto.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dormeto.listener.DormeToListener;
import com.dormeto.utils.Logger;

/**
 * Hands GPS positions, every locationInterval ms, to the DormeToListener from start() until
 * finish().
 */
public class LocationService implements LocationListener {

    private final long locationInterval;
    private final LocationManager locationManager;
    private final DormeToListener listener;

    /**
     * Without the location permission nothing is requested and the error is logged.
     */
    public void start() {
        try {
            // The minimum distance of 0 makes updates depend on time alone, and the main looper
            // makes every onLocationChanged run on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationInterval, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Logger.log("Location permission missing", e);
        }
    }

    public void finish() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the coordinates go on; accuracy, time and the other fix data are dropped.
        listener.onUpdateLocation(location.getLatitude(), location.getLongitude());
    }

    private LocationService(Builder builder) {
        locationInterval = builder.locationInterval;
        locationManager = builder.locationManager;
        listener = builder.listener;
    }

    public static final class Builder {
        private long locationInterval;
        private LocationManager locationManager;
        private DormeToListener listener;

        public Builder locationInterval(long val) {
            locationInterval = val;
            return this;
        }

        public Builder locationManager(LocationManager val) {
            locationManager = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public LocationService build() {
            return new LocationService(this);
        }
    }
}
