/*
 * Holds the overlay's window manager, views, bubble layout params and window size, built once
 * through a Builder and shared as public fields with the animator and the touch handler, which
 * change bubbleParams in place and push it with updateViewLayout. It also drives the trip popup:
 * showPopup fills it and wires its buttons to the listener, hidePopup hides it, and removePopup
 * hides it from any thread only when it still shows the given trip. shownTrip ties these together,
 * being set on show and cleared on hide.
 */
package com.dormeto.layout;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.Config;
import com.dormeto.model.Trip;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Locale;

/**
 * Holds the overlay's windows for the animator and the touch handler, and shows and hides the
 * trip popup.
 */
public class LayoutConfig {

    /**
     * The fields are final but the objects are not: bubbleParams in particular is the one
     * LayoutParams both the animator and the touch handler write to.
     */
    public final WindowManager windowManager;
    public final View bubbleView;
    public final WindowManager.LayoutParams bubbleParams;
    public final View trashView;
    public final Point windowSize;
    public final View popupView;
    public final DormeToListener listener;
    /**
     * The trip the popup shows, or null while it is hidden.
     */
    private Trip shownTrip;

    /**
     * Fills the popup with the trip and shows it; its buttons accept or reject that trip.
     */
    public void showPopup(Trip trip) {
        // Recording the trip first lets removePopup later tell whether a withdrawn trip is the one
        // on screen.
        shownTrip = trip;
        ((TextView) popupView.findViewById(R.id.popup_origin)).setText(trip.origin);
        ((TextView) popupView.findViewById(R.id.popup_destination)).setText(trip.destination);
        ((TextView) popupView.findViewById(R.id.popup_price)).setText(String.format(Locale.getDefault(), "%.2f", trip.price));
        // Each show replaces both click handlers, so the buttons always act on the trip passed to
        // the latest call.
        popupView.findViewById(R.id.popup_accept).setOnClickListener(view -> listener.onPopupAcceptTrip(trip));
        popupView.findViewById(R.id.popup_reject).setOnClickListener(view -> listener.onPopupRejectTrip(trip));
        popupView.setVisibility(View.VISIBLE);
    }

    public void hidePopup() {
        // Clearing the trip makes a later removePopup for the same reference do nothing.
        shownTrip = null;
        popupView.setVisibility(View.GONE);
    }

    /**
     * Hides the popup when it shows the trip with this reference. Callers may be on any thread.
     */
    public void removePopup(String tripReference) {
        // The check and the hiding are posted to the UI thread, where the view may be changed.
        UiThreadUtil.runOnUiThread(() -> {
            // Nothing happens while the popup is hidden or shows a different trip.
            if (shownTrip != null && tripReference.equals(shownTrip.tripReference)) {
                hidePopup();
            }
        });
    }

    /**
     * Only the fields the class itself uses are copied; the other Builder values are not kept.
     */
    private LayoutConfig(Builder builder) {
        windowManager = builder.windowManager;
        bubbleView = builder.bubbleView;
        bubbleParams = builder.bubbleParams;
        trashView = builder.trashView;
        windowSize = builder.windowSize;
        popupView = builder.popupView;
        listener = builder.listener;
    }

    public static final class Builder {
        private WindowManager windowManager;
        private View bubbleView;
        private WindowManager.LayoutParams bubbleParams;
        private View trashView;
        private WindowManager.LayoutParams trashParams;
        private Point windowSize;
        private View popupView;
        private WindowManager.LayoutParams popupParams;
        private Context context;
        private DormeToListener listener;
        private Config.PopupConfig popupConfig;
        private Config.BubbleConfig bubbleConfig;

        public Builder windowManager(WindowManager val) {
            windowManager = val;
            return this;
        }

        public Builder bubbleView(View val) {
            bubbleView = val;
            return this;
        }

        public Builder bubbleParams(WindowManager.LayoutParams val) {
            bubbleParams = val;
            return this;
        }

        public Builder trashView(View val) {
            trashView = val;
            return this;
        }

        public Builder trashParams(WindowManager.LayoutParams val) {
            trashParams = val;
            return this;
        }

        public Builder windowSize(Point val) {
            windowSize = val;
            return this;
        }

        public Builder popupView(View val) {
            popupView = val;
            return this;
        }

        public Builder popupParams(WindowManager.LayoutParams val) {
            popupParams = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public Builder popupConfig(Config.PopupConfig val) {
            popupConfig = val;
            return this;
        }

        public Builder bubbleConfig(Config.BubbleConfig val) {
            bubbleConfig = val;
            return this;
        }

        public LayoutConfig build() {
            return new LayoutConfig(this);
        }
    }
}
