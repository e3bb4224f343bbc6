package com.dormeto.bubble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.dormeto.SocketManager;
import com.dormeto.backend.TripBackend;
import com.dormeto.model.Config;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app: a launcher activity, the location permission, the backend stand-in with
 * SocketManager and Firebase connected to it, and a service whose config points at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostApp {

    protected static final String DRIVER = "driver-1";
    /**
     * Registered in startHost as a MAIN/LAUNCHER activity; appOpened compares the next started
     * activity against it.
     */
    protected final ComponentName launcher = new ComponentName("com.dormeto", "com.dormeto.HostActivity");
    protected Application app;
    protected TripBackend backend;
    /**
     * Passed by reference to HostService.config, so fields a test sets before start() reach the
     * service, as the example's enableFirestore does.
     */
    protected Config config = new Config();
    protected ServiceController<HostService> controller;

    public static class HostService extends FloatingBubbleService {
        static Config config;
        static boolean accepted;

        @Override
        protected boolean onGetIntent(Intent intent) {
            return accepted;
        }

        @Override
        protected Config getConfig() {
            return config;
        }
    }

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Each call makes a new FirebaseApp, so getInstance builds a new, empty Firestore store
        // for every test.
        FirebaseApp firebase = FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("host").build());
        backend = new TripBackend(FirebaseFirestore.getInstance(firebase));
        // Must run before baseUrl and socketUrl, which read the ports of the running servers.
        backend.start();
        SocketManager.connectSocket(backend.socketUrl());
        config.driverId = DRIVER;
        config.connection.baseUrl = backend.baseUrl();
        HostService.config = config;
        HostService.accepted = true;
    }

    @After
    public void stopHost() {
        if (controller != null) {
            controller.destroy();
        }
        SocketManager.getSocket().disconnect();
        backend.stop();
    }

    protected HostService start() {
        // The intent is empty; onGetIntent ignores it and returns the static accepted flag.
        controller = Robolectric.buildService(HostService.class, new Intent()).create().startCommand(0, 1);
        return controller.get();
    }

    protected static List<View> windows(FloatingBubbleService service) {
        // The views the service has added through its windowManager, as recorded by Robolectric's
        // shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps so backend and socket threads can deliver, then runs the main looper
        // so posted snapshots and handlers fire. That gives 500 rounds of 20 ms; if the condition
        // is still false after them, assertTrue fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void addTrip(String tripReference) {
        // The trip calls only DRIVER, so a search or listener for this driver finds it.
        backend.addTrip(tripReference, "Centro", "Aeroporto", 25.5, -23.5, -46.6, DRIVER);
    }

    /**
     * Adds a trip that calls this driver and waits until the popup shows it.
     */
    protected void offerTrip(String tripReference) throws InterruptedException {
        addTrip(tripReference);
        // Reads controller, so calling this before start() throws a NullPointerException inside
        // the condition.
        await(() -> controller.get().popupView.getVisibility() == View.VISIBLE);
    }

    protected boolean appOpened() {
        // The started activity is only peeked, not consumed, so later calls see it again; it is
        // null when nothing was started.
        Intent started = shadowOf(app).peekNextStartedActivity();
        return started != null && launcher.equals(started.getComponent());
    }
}
