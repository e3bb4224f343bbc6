package com.dormeto;

import com.dormeto.utils.Logger;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Keeps the one socket.io socket that the library shares. The host app connects it before it
 * starts FloatingBubbleService.
 */
public final class SocketManager {

    private static Socket socket;

    private SocketManager() {
    }

    /**
     * Opens and connects the socket to url, closing the one opened before.
     */
    public static synchronized void connectSocket(String url) {
        if (socket != null) {
            socket.disconnect();
        }
        try {
            socket = IO.socket(url);
            socket.connect();
        } catch (Exception e) {
            Logger.log("connectSocket failed", e);
        }
    }

    /**
     * The shared socket, or null before connectSocket.
     */
    public static synchronized Socket getSocket() {
        return socket;
    }
}
