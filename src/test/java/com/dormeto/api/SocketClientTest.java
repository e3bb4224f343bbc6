/*
 * Drives a SocketClient against the test backend and checks which socket messages reach
 * DormeToListener. It connects, waits for the driver to join its room, sends five trip messages of
 * different types and drivers, and expects exactly four callbacks in order. It then disconnects
 * and checks that the message listener is gone while the shared socket stays connected.
 */
package com.dormeto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormeto.SocketManager;
import com.dormeto.bubble.HostApp;
import com.dormeto.listener.DormeToListener;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketClientTest extends HostApp {

    @Test
    public void messagesReachTheListenerUntilDisconnect() throws Exception {
        // The callbacks arrive on the socket's thread while the test reads the list, so the list
        // must allow concurrent access.
        List<String> events = new CopyOnWriteArrayList<>();
        SocketClient client = new SocketClient.Builder().driverId(DRIVER).listener(new DormeToListener() {
            @Override
            public void onTripAvailable() {
                events.add("available");
            }

            @Override
            public void onTripRemoved(String tripReference) {
                events.add(tripReference);
            }
        }).build();
        client.connect();
        // Messages are sent only once the backend shows the driver in its room, so none are
        // missed.
        await(() -> backend.roomSize(DRIVER) == 1);

        // The three slots are the message type, an optional tripReference entry and the one driver
        // in callingDriver.
        String message = "{'type':'%s','data':{%s'callingDriver':['%s']}}";
        client.sendMessage(String.format(message, "added", "", DRIVER));
        // Upper-case "ADDED" is expected to count as added, so the type is read regardless of
        // case.
        client.sendMessage(String.format(message, "ADDED", "'tripReference':'t1',", DRIVER));
        client.sendMessage(String.format(message, "modified", "'tripReference':'t2',", DRIVER));
        // This trip no longer calls DRIVER, so it is expected to be reported as removed; the
        // modified t2 that still calls DRIVER is expected to give no callback.
        client.sendMessage(String.format(message, "modified", "'tripReference':'t3',", "driver-2"));
        client.sendMessage(String.format(message, "removed", "'tripReference':'t4',", DRIVER));
        await(() -> events.size() == 4);
        // The expected order is added, added, then the references of the two withdrawn trips; t2
        // is absent.
        assertEquals(List.of("available", "available", "t3", "t4"), events);

        client.disconnect();
        // Disconnecting only detaches this client's handler; the socket shared through
        // SocketManager must stay open for others.
        assertFalse(SocketManager.getSocket().hasListeners("message"));
        assertTrue(SocketManager.getSocket().connected());
    }
}
