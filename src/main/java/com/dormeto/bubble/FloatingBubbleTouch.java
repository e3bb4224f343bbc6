/*
 * Turns the gestures on the bubble window into bubble moves and DormeToListener events. A press
 * records where the finger and the window were; every move past the touch slop places the window
 * at its pressed position plus the finger offset, shows the trash window, and checks whether the
 * bubble's centre is over the trash. The release then decides between a tap, a removal, or an
 * animated snap to the nearer side edge through FloatingBubbleAnimator. The gesture state lives in
 * fields that each ACTION_DOWN resets.
 */
package com.dormeto.bubble;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dormeto.layout.LayoutConfig;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.Config;

/**
 * Taps and drags of the bubble. A press that stays within the touch slop is a tap; a drag moves
 * the bubble, shows the trash, and on release either removes the bubble (inside the trash) or
 * sends it to the nearer side edge.
 */
public class FloatingBubbleTouch implements View.OnTouchListener {

    private final DormeToListener listener;
    private final Context context;
    private final FloatingBubbleAnimator animator;
    private final LayoutConfig layoutConfig;
    private final int trashIconSize;
    private final int bottomMargin;
    /**
     * Raw screen coordinates and window position at the press; each move is measured from these,
     * not from the previous move, so rounding does not build up over a drag.
     */
    private float downRawX, downRawY;
    private int downX, downY;
    /**
     * moved sticks for the rest of the gesture once set; insideTrash holds the answer of the
     * latest drag step.
     */
    private boolean moved, insideTrash;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = layoutConfig.bubbleParams.x;
                downY = layoutConfig.bubbleParams.y;
                moved = false;
                insideTrash = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once the finger has gone past the slop the gesture stays a drag even if it comes
                // back; e.g. with an 8 px slop, dx = 5 and dy = 7 give 8.6 and count as a move.
                moved = moved || Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop();
                if (moved) {
                    drag(Math.round(downX + dx), Math.round(downY + dy));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    listener.onBubbleTap();
                } else if (insideTrash) {
                    listener.onBubbleRemove();
                } else {
                    // The trash is hidden only on this path; after a removal hiding it is left to
                    // the listener.
                    layoutConfig.trashView.setVisibility(View.GONE);
                    int width = layoutConfig.bubbleParams.width;
                    // The bubble's centre chooses the side: with width 56 in a 320 px window, x =
                    // 100 gives centre 128 < 160 and snaps to 0, while x = 200 gives 228 and snaps
                    // to 320 - 56 = 264; y is kept.
                    boolean left = layoutConfig.bubbleParams.x + width / 2 < layoutConfig.windowSize.x / 2;
                    animator.animateTo(left ? 0 : layoutConfig.windowSize.x - width, layoutConfig.bubbleParams.y);
                }
                break;
        }
        // Every event is consumed, so the rest of the gesture keeps arriving here and the view
        // handles no clicks of its own.
        return true;
    }

    private void drag(int x, int y) {
        layoutConfig.bubbleParams.x = x;
        layoutConfig.bubbleParams.y = y;
        layoutConfig.windowManager.updateViewLayout(layoutConfig.bubbleView, layoutConfig.bubbleParams);
        // The trash is made visible on every drag step, including the first one past the slop.
        layoutConfig.trashView.setVisibility(View.VISIBLE);

        // The trash is trashIconSize square, centred, bottomMargin above the bottom edge.
        int centreX = x + layoutConfig.bubbleParams.width / 2;
        int centreY = y + layoutConfig.bubbleParams.height / 2;
        int trashLeft = (layoutConfig.windowSize.x - trashIconSize) / 2;
        int trashTop = layoutConfig.windowSize.y - trashIconSize - bottomMargin;
        // Only the bubble's centre point is tested, with inclusive edges; e.g. a 320 x 480 window,
        // a 56 px trash and a 16 px margin give trashLeft 132 and trashTop 408, so the centre must
        // lie within 132..188 by 408..464.
        boolean inside = centreX >= trashLeft && centreX <= trashLeft + trashIconSize
                && centreY >= trashTop && centreY <= trashTop + trashIconSize;
        // The listener hears only the entry into the trash, not every move inside it; leaving and
        // coming back fires it again.
        if (inside && !insideTrash) {
            listener.onBubbleInsideTrash();
        }
        insideTrash = inside;
    }

    private FloatingBubbleTouch(Builder builder) {
        listener = builder.listener;
        context = builder.context;
        animator = builder.animator;
        layoutConfig = builder.layoutConfig;
        trashIconSize = builder.trashIconSize;
        bottomMargin = builder.bottomMargin;
    }

    public static final class Builder {
        private DormeToListener listener;
        private Config.BubbleConfig bubbleConfig;
        private Context context;
        private FloatingBubbleAnimator animator;
        private LayoutConfig layoutConfig;
        private int trashIconSize;
        private int bottomMargin;

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        public Builder bubbleConfig(Config.BubbleConfig val) {
            bubbleConfig = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder animator(FloatingBubbleAnimator val) {
            animator = val;
            return this;
        }

        public Builder layoutConfig(LayoutConfig val) {
            layoutConfig = val;
            return this;
        }

        public Builder trashIconSize(int val) {
            trashIconSize = val;
            return this;
        }

        public Builder bottomMargin(int val) {
            bottomMargin = val;
            return this;
        }

        public FloatingBubbleTouch build() {
            return new FloatingBubbleTouch(this);
        }
    }
}
