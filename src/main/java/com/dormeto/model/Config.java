package com.dormeto.model;

/**
 * Settings of FloatingBubbleService. A plain new Config() works; a host app changes the fields it
 * needs in its getConfig().
 */
public class Config {
    public PopupConfig popup = new PopupConfig();
    public BubbleConfig bubble = new BubbleConfig();
    public ConnectionConfig connection = new ConnectionConfig();
    public String userId;
    public String driverId;
    /**
     * Milliseconds between two location updates.
     */
    public long locationInterval = 5000;

    public static class PopupConfig {
        /**
         * Ignore trips while the app is in front.
         */
        public boolean showOnlyInBackground;
    }

    public static class BubbleConfig {
        /**
         * Sizes in dp.
         */
        public int bubbleSize = 56;
        public int trashIconSize = 56;
        public String bubbleIcon;
        public String trashIcon;
        public boolean rounded;
        public boolean vibrateOnTrash;
        /**
         * Null until the host sets a position or the service proposes one.
         */
        public Integer initialPositionX;
        public Integer initialPositionY;

        /**
         * Takes the proposed position for each coordinate the host has not set.
         */
        public void setInitialCoordinates(int x, int y) {
            if (initialPositionX == null) {
                initialPositionX = x;
            }
            if (initialPositionY == null) {
                initialPositionY = y;
            }
        }
    }

    public static class ConnectionConfig {
        /**
         * The REST API, e.g. "https://api.example.com".
         */
        public String baseUrl;
        public boolean enableFirestore;
        public boolean enableSocket;
    }
}
