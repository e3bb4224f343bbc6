/*
 * Runs a service that shows a draggable bubble, a trash target and a trip popup as overlay
 * windows, and watches for trips offered to the configured driver. Each accepted start command
 * removes earlier views, then rebuilds window parameters, views, layout config, animator and touch
 * handling in that order. It then restarts the location, Firestore and socket connections and
 * re-registers the activity lifecycle callbacks. Those callbacks track whether the app is in the
 * background and hide the popup when an activity comes up. Trip signals go through listeners built
 * by getDormeToListener: they trigger a REST search whose result shows the popup, and answers in
 * the popup become accept or reject requests.
 */
package com.dormeto.bubble;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dormeto.R;
import com.dormeto.api.FirestoreClient;
import com.dormeto.api.RestClient;
import com.dormeto.api.SocketClient;
import com.dormeto.layout.LayoutConfig;
import com.dormeto.listener.DormeToListener;
import com.dormeto.location.LocationService;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Config;
import com.dormeto.model.Trip;
import com.dormeto.utils.ImageDownload;
import com.dormeto.utils.Logger;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Protected fields and setup methods are open to subclasses; onGetIntent and getConfig are the two
 * plain hooks, returning true and a default Config here.
 */
public class FloatingBubbleService extends Service {

    /**
     * Screen size in pixels, filled from the default display in setupWindowManager and used to
     * place the trash view, the bubble and the popup.
     */
    protected Point windowSize = new Point();
    /**
     * Each view is null before setup and after removeAllViews, which uses that to skip views that
     * were never added.
     */
    protected View bubbleView, trashView, popupView;
    protected LocationService locationService;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams bubbleParams, trashParams, popupParams;
    protected LayoutInflater inflater;
    protected FirestoreClient firestoreClient;
    protected LayoutConfig layoutConfig;
    /**
     * Loaded in setupViews and read by most later setup steps and by the listeners.
     */
    private Config config;
    private RestClient apiClient;
    private FloatingBubbleAnimator animator;
    private FloatingBubbleTouch touch;
    /**
     * True while the app's activities are paused, stopped or destroyed and none is resumed.
     * onTripAvailable reads it.
     */
    private boolean isBackground = false;
    /**
     * Count of resumed activities, never below zero; onActivityStopped and onActivityDestroyed
     * derive isBackground from it.
     */
    private int resumedActivities = 0;
    private SocketClient socketClient;
    // Kept so the same instance can be unregistered later
    private Application.ActivityLifecycleCallbacks activityCallback;

    /**
     * Last position from onUpdateLocation, 0.0 until the first update, and sent with every trip
     * search.
     */
    public double latitude;
    public double longitude;

    public FloatingBubbleService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Steps run in dependency order: setupViews loads config and inflates views, setupLayoutConfig
     * needs those views and params, setAnimator needs the layout config, setTouchListener needs
     * the animator, and setupConnections needs config. removeAllViews runs first so that a
     * repeated start does not stack a second set of overlays. A null intent, or onGetIntent
     * returning false, leaves everything as it was and asks not to be restarted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && onGetIntent(intent)) {
            removeAllViews();
            setupWindowManager();
            setupViews();
            setupLayoutConfig();
            setAnimator();
            setTouchListener();
            setupConnections();

            // Unregistering the previous callback before adding a new one stops repeated starts
            // from registering duplicates, which would count each resume more than once.
            if (activityCallback != null) {
                getApplication().unregisterActivityLifecycleCallbacks(activityCallback);
            }
            activityCallback = getActivityCallback();
            getApplication().registerActivityLifecycleCallbacks(activityCallback);

            return super.onStartCommand(intent, flags, Service.START_STICKY);
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Hook for subclasses to inspect the intent; returning false makes onStartCommand skip all
     * setup.
     */
    protected boolean onGetIntent(Intent intent) {
        return true;
    }

    /**
     * Must follow setupWindowManager and setupViews, since it captures the views, their params,
     * the window size and config.
     */
    protected void setupLayoutConfig() {
        layoutConfig = new LayoutConfig.Builder()
                .windowManager(windowManager)
                .bubbleView(bubbleView)
                .bubbleParams(bubbleParams)
                .trashView(trashView)
                .trashParams(trashParams)
                .windowSize(windowSize)
                .popupView(popupView)
                .popupParams(popupParams)
                .context(getContext())
                .listener(getDormeToListener())
                .popupConfig(config.popup)
                .bubbleConfig(config.bubble)
                .build();
    }

    /**
     * Created, started and resumed mark the app as foreground and hide the popup on the UI thread.
     * Paused marks it as background and lowers the resume count, while stopped and destroyed
     * recompute the flag from that count. Switching from activity A to B: A paused (count 0,
     * background), then B resumed (count 1, foreground), then A stopped leaves isBackground false
     * because the count is 1.
     */
    protected Application.ActivityLifecycleCallbacks getActivityCallback() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.log("onActivityCreated called");
                isBackground = false;
                UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.log("onActivityStarted called");
                isBackground = false;
                UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.log("onActivityResumed called");
                isBackground = false;
                resumedActivities++;
                UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.log("onActivityPaused called");
                isBackground = true;
                // Clamped so that a pause with no counted resume, such as one for an activity
                // resumed before registration, cannot push the count below zero.
                resumedActivities = Math.max(0, resumedActivities - 1);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.log("onActivityStopped called");
                isBackground = resumedActivities == 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.log("onActivitySaveInstanceState called");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.log("onActivityDestroyed called");
                isBackground = resumedActivities == 0;
            }
        };
    }

    /**
     * Needs layoutConfig, so it runs after setupLayoutConfig.
     */
    protected void setAnimator() {
        animator = new FloatingBubbleAnimator.Builder()
                .layoutConfig(layoutConfig)
                .build();
    }

    /**
     * Each call to getDormeToListener makes a new listener object, but all of them act on this
     * service's shared fields. Firestore and socket watching each run only when enabled in
     * config.connection, while location always runs.
     */
    protected void setupConnections() {
        // Releases the clients from a previous start before new ones are made.
        finishConnections();

        apiClient = new RestClient.Builder()
                .connectionConfig(config.connection)
                .listener(getDormeToListener())
                .userId(config.userId)
                .build();

        locationService = new LocationService.Builder()
                .locationInterval(config.locationInterval)
                .locationManager((LocationManager) this.getSystemService(Context.LOCATION_SERVICE))
                .listener(getDormeToListener())
                .build();

        locationService.start();

        if (config.connection.enableFirestore) {
            firestoreClient = new FirestoreClient.Builder()
                    .driverId(config.driverId)
                    .context(getContext())
                    .listener(getDormeToListener())
                    .build();

            firestoreClient.start();
        }

        if (config.connection.enableSocket) {
            socketClient = new SocketClient.Builder()
                    .listener(this.getDormeToListener())
                    .driverId(config.driverId)
                    .build();

            // Relies on SocketManager already holding a socket; if it does not, searchTrip only
            // logs and no trip events arrive over the socket.
            socketClient.searchTrip(config.driverId);
        }

    }

    /**
     * Null checks let this run before any setup and twice in a row; each client is stopped before
     * its reference is cleared.
     */
    protected void finishConnections() {
        if (apiClient != null) {
            // The REST client has no finish call here; the reference is only dropped.
            apiClient = null;
        }

        if (locationService != null) {
            locationService.finish();
            locationService = null;
        }

        if (socketClient != null) {
            Logger.log("finish socket connection");
            socketClient.disconnect();
            socketClient = null;
        }

        if (firestoreClient != null) {
            Logger.log("finish firestore listener");
            firestoreClient.finish();
            firestoreClient = null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("onDestroy");
        super.onDestroy();
        // Overlay views go first, then the connections, and the lifecycle callback is cleared so a
        // later start registers a fresh one.
        removeAllViews();
        finishConnections();
        if (activityCallback != null) {
            getApplication().unregisterActivityLifecycleCallbacks(activityCallback);
            activityCallback = null;
        }
    }

    /**
     * Does nothing before setupWindowManager has run; nulling each view lets a second call skip
     * it.
     */
    private void removeAllViews() {
        if (windowManager != null) {
            if (bubbleView != null) {
                windowManager.removeView(bubbleView);
                bubbleView = null;
            }

            if (trashView != null) {
                windowManager.removeView(trashView);
                trashView = null;
            }

            if (popupView != null) {
                windowManager.removeView(popupView);
                popupView = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupWindowManager() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setLayoutInflater();
        // Fills windowSize in pixels from the default display.
        windowManager.getDefaultDisplay().getSize(windowSize);
    }

    protected LayoutInflater setLayoutInflater() {
        return inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    protected void inflateViews() {
        bubbleView = inflater.inflate(R.layout.floating_bubble_view, null);
        trashView = inflater.inflate(R.layout.floating_remove_bubble_view, null);
        popupView = inflater.inflate(R.layout.popup_view, null);
    }

    /**
     * Centres the trash view horizontally and places it just above the navigation bar. On a 1080
     * by 2340 screen, 48dp at 440dpi gives 132px, so x = (1080 - 132) / 2 = 474 and y = 2340 - 132
     * - bar height. It starts hidden with GONE.
     */
    protected void setupRemoveView() {
        int bottomMargin = getExpandableViewBottomMargin();
        trashParams = getDefaultWindowParams();
        trashParams.gravity = Gravity.START | Gravity.TOP;
        trashParams.width = dpToPixels(config.bubble.trashIconSize);
        trashParams.height = dpToPixels(config.bubble.trashIconSize);
        trashParams.x = (windowSize.x - trashParams.width) / 2;
        trashParams.y = windowSize.y - trashParams.height - bottomMargin;

        trashView.setVisibility(View.GONE);
        trashView.setAlpha(1f);

        windowManager.addView(trashView, trashParams);
    }

    /**
     * Params and position are set before addView, and the icon is applied once the view is
     * attached.
     */
    protected void setupBubbleView() {
        int size = dpToPixels(config.bubble.bubbleSize);
        bubbleParams = getDefaultWindowParams();

        bubbleParams.gravity = Gravity.START | Gravity.TOP;
        bubbleParams.width = size;
        bubbleParams.height = size;
        setBubblePosition();
        windowManager.addView(bubbleView, bubbleParams);
        setBubbleIcon();
    }

    /**
     * Spans the full screen width at the bottom edge, offset by minus the navigation bar height,
     * and stays GONE until a trip is shown. A failed addView is logged and setup continues.
     */
    protected void setupPopupView() {
        popupParams = getDefaultWindowParams();

        popupParams.gravity = Gravity.BOTTOM;
        popupParams.width = windowSize.x;

        int bottomMargin = getExpandableViewBottomMargin();
        popupParams.y = -bottomMargin;

        popupView.setVisibility(View.GONE);

        try {
            windowManager.addView(popupView, popupParams);
            Logger.log("View added to WindowManager.");
        } catch (Exception e) {
            Logger.log("Error adding view to WindowManager: " + e.getMessage());
        }
    }

    /**
     * Proposes the bottom-right corner as the start point, then reads back the config's initial
     * coordinates. The vertical offset uses width, which equals height here. Example: a 1080 by
     * 2340 screen and a 165px bubble give x = 915 and y = 2175.
     */
    protected void setBubblePosition() {
        int x = windowSize.x - bubbleParams.width;
        int y = windowSize.y - bubbleParams.width;

        config.bubble.setInitialCoordinates(x, y);

        bubbleParams.x = config.bubble.initialPositionX;
        bubbleParams.y = config.bubble.initialPositionY;
    }

    /**
     * Draws a white background that becomes a circle when rounded: 165px gives a corner radius of
     * 82 by integer division. The image view is sized to match, and the configured icon is
     * downloaded with the app's launcher icon as placeholder and fallback.
     */
    protected void setBubbleIcon() {
        ImageView bubbleImageView = bubbleView.findViewById(R.id.bubble_background);

        int icon = getContext().getApplicationInfo().icon;
        int size = dpToPixels(config.bubble.bubbleSize);
        int corner = (config.bubble.rounded && size > 0) ? (size / 2) : 0;

        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setColor(Color.WHITE);
        backgroundShape.setCornerRadius(corner);
        bubbleView.setBackground(backgroundShape);

        ViewGroup.LayoutParams params = bubbleImageView.getLayoutParams();
        params.width = size;
        params.height = size;
        bubbleImageView.setLayoutParams(params);

        new ImageDownload.Builder()
                .setImageView(bubbleImageView)
                .setContext(getContext())
                .setError(icon)
                .setPlaceholder(icon)
                .setUrl(config.bubble.bubbleIcon)
                .appIcon(icon)
                .radius(corner)
                .size(size)
                .build()
                .loadImage();
    }

    /**
     * Brings the app forward through its launcher intent, and does nothing if the package has no
     * launch activity.
     */
    private void reopenApp() {
        Context applicationContext = getApplicationContext();
        String packageName = applicationContext.getPackageName();
        Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            applicationContext.startActivity(launchIntent);
        }
    }

    /**
     * config is loaded before the views because their sizes come from config.bubble; each of the
     * three setup calls adds its view to the window.
     */
    protected void setupViews() {
        config = getConfig();
        inflateViews();
        setupRemoveView();
        setupBubbleView();
        setupPopupView();
    }

    /**
     * Default configuration, meant to be overridden to supply real settings.
     */
    protected Config getConfig() {
        return new Config();
    }

    protected void setTouchListener() {
        touch = new FloatingBubbleTouch.Builder()
                .listener(getDormeToListener())
                .bubbleConfig(config.bubble)
                .context(getContext())
                .animator(animator)
                .layoutConfig(layoutConfig)
                .trashIconSize(dpToPixels(config.bubble.trashIconSize))
                .bottomMargin(getExpandableViewBottomMargin())
                .build();

        bubbleView.setOnTouchListener(touch);
    }

    /**
     * Returns a new anonymous listener on every call. A bubble tap reopens the app, removal stops
     * the service, and entering the trash vibrates when config allows it.
     */
    protected DormeToListener getDormeToListener() {
        return new DormeToListener() {
            @Override
            public void onBubbleTap() {
                reopenApp();
                super.onBubbleTap();
            }

            @Override
            public void onBubbleRemove() {
                stopSelf();
            }

            @Override
            public void onBubbleInsideTrash() {
                if (config.bubble.vibrateOnTrash) {
                    vibrate();
                }
            }

            private boolean isScreenLocked(Context context) {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                return keyguardManager != null && keyguardManager.isKeyguardLocked();
            }

            @Override
            public void onTripAvailable() {
                // With showOnlyInBackground set, signals that arrive while an activity is in front
                // are dropped.
                if (config.popup.showOnlyInBackground && !isBackground) {
                    Logger.log("Trip available but App is in foreground");
                    return;
                }

                // On a locked screen the app is opened instead of searching, so no popup is
                // requested.
                if (isScreenLocked(getContext())) {
                    reopenApp();
                } else {
                    // The search result comes back through onSearchTripApiResult, which shows the
                    // popup on the UI thread.
                    apiClient.searchTrip(ApiRequest.search(
                            config.driverId,
                            config.userId,
                            latitude,
                            longitude
                    ));
                }
            }

            @Override
            public void onSearchTripApiResult(Trip trip) {
                UiThreadUtil.runOnUiThread(() -> layoutConfig.showPopup(trip));
            }

            @Override
            public void onAcceptTripApiResult() {
                UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());

                reopenApp();
            }

            @Override
            public void onRejectTripApiResult() {
                UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());
            }

            @Override
            public void onPopupAcceptTrip(Trip trip) {
                apiClient.acceptTrip(ApiRequest.accept(config.driverId, trip));

                // After accepting, a bot message for the trip is sent 6 seconds later on a one-off
                // scheduler thread.
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                // Captured so the delayed send uses this client even if apiClient is replaced in
                // the meantime.
                RestClient client = apiClient;

                scheduler.schedule(new Runnable() {
                    public void run() {
                        client.sendMessageBot(ApiRequest.sendMessageBot(trip));
                    }
                }, 6, TimeUnit.SECONDS);

                // shutdown does not cancel the already scheduled delayed task by default; the
                // thread ends once the task has run.
                scheduler.shutdown();
            }

            @Override
            public void onPopupRejectTrip(Trip trip) {
                apiClient.rejectTrip(ApiRequest.reject(config.driverId, trip));
            }

            @Override
            public void onUpdateLocation(double lat, double lng) {
                latitude = lat;
                longitude = lng;
            }

            @Override
            public void onTripRemoved(String tripReference) {
                layoutConfig.removePopup(tripReference);
            }
        };
    }

    protected WindowManager.LayoutParams getDefaultWindowParams() {
        return getDefaultWindowParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it. The
     * flags keep the window unfocusable so key input stays with the app below. They also keep the
     * screen on, allow drawing past the screen bounds, report outside touches and show the window
     * over the lock screen.
     */
    protected WindowManager.LayoutParams getDefaultWindowParams(int width, int height) {
        final int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        return new WindowManager.LayoutParams(
                width,
                height,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT
        );
    }

    protected Context getContext() {
        return getApplicationContext();
    }

    private int getExpandableViewBottomMargin() {
        Resources resources = getContext().getResources();
        // Looks up the system navigation bar height resource, giving 0 when it is not found.
        int navigationBarHeightResource = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return navigationBarHeightResource > 0
                ? resources.getDimensionPixelSize(navigationBarHeightResource)
                : 0;
    }

    private int dpToPixels(float dp) {
        // Scales by densityDpi over 160 and rounds: 60dp at 440dpi gives 60 x 2.75 = 165px.
        return Math.round(dp * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // A single 500 ms pulse, using VibrationEffect from Android O on and the older duration
        // call before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }
}
