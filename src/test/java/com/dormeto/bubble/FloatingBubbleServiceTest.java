/*
 * Runs the floating bubble service through Robolectric against the test backend and checks the
 * behaviour a host app sees. The tests cover the three overlay windows and their start positions,
 * intents that build nothing, a repeated start and a stop, drags into the trash and to an edge, a
 * tap, trips arriving from Firestore or the socket, accepting, rejecting and a refused accept, the
 * location sent with a search, and the app-in-front and locked-screen rules. Each starts the
 * service through the HostApp helpers, changes config first, and waits with await or idle for work
 * done on background threads.
 */
package com.dormeto.bubble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.SocketManager;
import com.dormeto.api.RestClient;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Trip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

public class FloatingBubbleServiceTest extends HostApp {

    @Test
    public void startAddsBubbleTrashAndPopupWindows() throws Exception {
        // A 10 x 10 PNG in a temp file gives the bubble icon a file: URL that can be opened
        // without a network.
        File icon = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        config.bubble.bubbleIcon = icon.toURI().toString();
        HostService service = start();

        // Bubble, trash and popup make three windows, with the bubble's 56 px width placing it in
        // the bottom-right corner.
        assertEquals(3, windows(service).size());
        assertEquals(56, service.bubbleParams.width);
        assertEquals(service.windowSize.x - 56, service.bubbleParams.x);
        assertEquals(service.windowSize.y - 56, service.bubbleParams.y);
        assertEquals(View.GONE, service.trashView.getVisibility());
        // The trash window is centred horizontally: its x is half the space left beside a 56 px
        // trash.
        assertEquals((service.windowSize.x - 56) / 2, service.trashParams.x);
        assertEquals(View.GONE, service.popupView.getVisibility());
        assertEquals(service.windowSize.x, service.popupParams.width);
        ImageView image = service.bubbleView.findViewById(R.id.bubble_background);
        // The download runs on its own thread, so the test waits until the 10 px icon has been
        // replaced by a bitmap scaled to 56 px.
        await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 56);
    }

    @Test
    public void nullIntentOrRefusedIntentBuildsNothing() throws Exception {
        controller = Robolectric.buildService(HostService.class).create();
        // A null intent and one the service refuses both give START_NOT_STICKY, and the refused
        // start leaves no window manager.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1));
        HostService.accepted = false;
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        assertNull(controller.get().windowManager);
    }

    @Test
    public void secondStartDoesNotStackAndStopClosesEverything() throws Exception {
        config.connection.enableSocket = true;
        config.connection.enableFirestore = true;
        HostService service = start();
        // A second start command must not add windows or location listeners a second time.
        controller.startCommand(0, 2);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(3, windows(service).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        controller.destroy();
        controller = null;
        // Destroying the service removes its windows, its location listener and its socket
        // listener.
        assertTrue(windows(service).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(SocketManager.getSocket().hasListeners("trip-available"));
        // A trip added after the stop must start no search request.
        addTrip("t1");
        idle();
        assertNull(backend.lastRequest("/trips/search"));
    }

    private static void touch(View view, int action, float x, float y) {
        // Coordinates sent this way stand for raw screen positions; FloatingBubbleTouch uses only
        // their differences from the press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void dragIntoTrashVibratesAndStopsTheService() throws Exception {
        config.bubble.vibrateOnTrash = true;
        HostService service = start();
        touch(service.bubbleView, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.bubbleView, MotionEvent.ACTION_MOVE, -40, -40);
        assertEquals(View.VISIBLE, service.trashView.getVisibility());
        // A move of -40, -40 from the start position windowSize.x - 56 leaves the bubble at
        // windowSize.x - 96.
        assertEquals(service.windowSize.x - 96, service.bubbleParams.x);

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        // The bubble now sits 40 px left of and above its pressed position, so an offset of
        // trashParams minus that pressed position places its top-left on the trash window and its
        // centre inside the trash.
        int toX = service.trashParams.x - service.bubbleParams.x - 40;
        int toY = service.trashParams.y - service.bubbleParams.y - 40;
        touch(service.bubbleView, MotionEvent.ACTION_MOVE, toX, toY);
        // Entering the trash is expected to vibrate for 500 ms, and releasing there to make the
        // service stop itself.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        touch(service.bubbleView, MotionEvent.ACTION_UP, toX, toY);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragReleasedElsewhereHidesTrashAndMovesBubbleToNearerEdge() throws Exception {
        HostService service = start();
        touch(service.bubbleView, MotionEvent.ACTION_DOWN, 0, 0);
        // The drag takes the bubble from windowSize.x - 56, windowSize.y - 56 to windowSize.x -
        // 256, windowSize.y - 356; its centre, windowSize.x - 228, is left of the middle in any
        // window narrower than 456 px.
        touch(service.bubbleView, MotionEvent.ACTION_MOVE, -200, -300);
        touch(service.bubbleView, MotionEvent.ACTION_UP, -200, -300);
        assertEquals(View.GONE, service.trashView.getVisibility());
        // One second of main-looper time outlasts the 300 ms snap animation, after which x is 0
        // and y is unchanged.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, service.bubbleParams.x);
        assertEquals(service.windowSize.y - 356, service.bubbleParams.y);
    }

    @Test
    public void tapOpensTheApp() throws Exception {
        HostService service = start();
        // No move event is sent, so the gesture stays a tap and is expected to open the app.
        touch(service.bubbleView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.bubbleView, MotionEvent.ACTION_UP, 12, 12);
        assertTrue(appOpened());
    }

    @Test
    public void firestoreTripShowsPopupAndWithdrawalHidesIt() throws Exception {
        config.connection.enableFirestore = true;
        HostService service = start();
        offerTrip("t1");
        assertEquals("Centro", ((TextView) service.popupView.findViewById(R.id.popup_origin)).getText().toString());
        // The search made for the offered trip carries the configured driver id.
        assertEquals(DRIVER, backend.lastRequest("/trips/search").get("driverId"));
        backend.cancelTrip("t1");
        await(() -> service.popupView.getVisibility() == View.GONE);
    }

    @Test
    public void socketTripShowsPopupAndWithdrawalHidesIt() throws Exception {
        config.connection.enableSocket = true;
        HostService service = start();
        // The trip is offered only after the driver has joined the socket room, so the socket path
        // sees it.
        await(() -> backend.roomSize(DRIVER) == 1);
        offerTrip("t1");
        backend.cancelTrip("t1");
        await(() -> service.popupView.getVisibility() == View.GONE);
    }

    @Test
    public void acceptHidesPopupOpensAppAndSendsBotMessage() throws Exception {
        config.connection.enableFirestore = true;
        HostService service = start();
        offerTrip("t1");
        service.popupView.findViewById(R.id.popup_accept).performClick();
        // Accepting hides the popup and opens the app; the backend then records DRIVER on the trip
        // and receives a bot message for t1.
        await(() -> service.popupView.getVisibility() == View.GONE && appOpened());
        assertEquals(DRIVER, backend.trip("t1").get("driverId"));
        await(() -> backend.lastRequest("/trips/message-bot") != null);
        assertEquals("t1", backend.lastRequest("/trips/message-bot").get("tripReference"));
    }

    @Test
    public void refusedAcceptLeavesPopupShown() throws Exception {
        config.connection.enableFirestore = true;
        HostService service = start();
        offerTrip("t1");
        // The Firestore client is finished before another driver takes the trip, so the later
        // assertions reflect only the outcome of the refused accept.
        service.firestoreClient.finish();
        Trip taken = new Trip();
        taken.tripReference = "t1";
        new RestClient.Builder().connectionConfig(config.connection).listener(new DormeToListener() {
        }).build().acceptTrip(ApiRequest.accept("driver-2", taken));
        await(() -> "driver-2".equals(backend.trip("t1").get("driverId")));

        service.popupView.findViewById(R.id.popup_accept).performClick();
        await(() -> DRIVER.equals(backend.lastRequest("/trips/accept").get("driverId")));
        // The accept POST finishes on its own thread; the sleep and idle let any resulting
        // main-thread work run before the popup and app are checked.
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, service.popupView.getVisibility());
        assertFalse(appOpened());
    }

    @Test
    public void rejectHidesPopup() throws Exception {
        config.connection.enableFirestore = true;
        HostService service = start();
        offerTrip("t1");
        service.popupView.findViewById(R.id.popup_reject).performClick();
        await(() -> service.popupView.getVisibility() == View.GONE);
        // Rejecting hides the popup and takes DRIVER out of the trip's calling drivers.
        assertFalse(((List<?>) backend.trip("t1").get("callingDriver")).contains(DRIVER));
    }

    @Test
    public void searchSendsLastLocation() throws Exception {
        config.connection.enableFirestore = true;
        start();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (double latitude : new double[]{-23.1, -23.2}) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Advancing one locationInterval after each fix lets the service take it; the later
            // search must carry -23.2, the most recent latitude.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(config.locationInterval));
        }
        offerTrip("t1");
        assertEquals(-23.2, (Double) backend.lastRequest("/trips/search").get("latitude"), 0);
    }

    @Test
    public void appInFrontHidesPopupOrIgnoresTripsAndLockedScreenOpensApp() throws Exception {
        config.connection.enableFirestore = true;
        config.popup.showOnlyInBackground = true;
        HostService service = start();
        // A paused, then stopped, first activity with a second one set up puts the app in front.
        ActivityController<Activity> previous = Robolectric.buildActivity(Activity.class).setup().pause();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        previous.stop();
        addTrip("t2");
        idle();
        Thread.sleep(300);
        // With showOnlyInBackground set, a trip arriving while the app is in front starts no
        // search.
        assertNull(backend.lastRequest("/trips/search"));

        activity.pause().stop();
        offerTrip("t1");
        // Bringing the app back to the front hides a popup shown while it was in the background.
        activity.start();
        idle();
        assertEquals(View.GONE, service.popupView.getVisibility());

        activity.pause().stop();
        // With the screen locked, a new trip is expected to open the app instead of showing the
        // popup.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        addTrip("t0");
        await(this::appOpened);
        assertEquals(View.GONE, service.popupView.getVisibility());
    }
}
