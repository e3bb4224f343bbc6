package com.dormeto.bubble;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

/**
 * The start: plays the host app (see HostApp), prints the overlay windows, then offers a trip.
 * Run: mvn -B -ntp test -Dtest=HostAppExample
 */
public class HostAppExample extends HostApp {

    @Test
    public void run() throws Exception {
        config.connection.enableFirestore = true;
        config.connection.enableSocket = true;
        HostService service = start();
        for (View window : windows(service)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.printf("window x=%d y=%d width=%d visible=%b%n", params.x, params.y, params.width, window.isShown());
        }
        offerTrip("trip-1");
        System.out.println("trip offered: popup visible=" + service.popupView.isShown());
    }
}
