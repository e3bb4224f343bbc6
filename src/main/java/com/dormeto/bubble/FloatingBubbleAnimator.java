package com.dormeto.bubble;

import android.animation.ValueAnimator;

import com.dormeto.layout.LayoutConfig;

/**
 * Moves the bubble window smoothly to a point.
 */
public class FloatingBubbleAnimator {

    private static final long DURATION_MS = 300;
    private final LayoutConfig layoutConfig;

    public void animateTo(int x, int y) {
        // The start point is taken when the call is made, so a second animateTo begun mid-flight
        // starts from wherever the bubble is by then.
        int startX = layoutConfig.bubbleParams.x;
        int startY = layoutConfig.bubbleParams.y;
        // The animator only runs the fraction from 0 to 1; each update moves the window by linear
        // interpolation between start and target.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // For example, from x = 264 to x = 0 at fraction 0.5 the window is placed at 264 + (0
            // - 264) * 0.5 = 132.
            layoutConfig.bubbleParams.x = Math.round(startX + (x - startX) * fraction);
            layoutConfig.bubbleParams.y = Math.round(startY + (y - startY) * fraction);
            layoutConfig.windowManager.updateViewLayout(layoutConfig.bubbleView, layoutConfig.bubbleParams);
        });
        animator.start();
    }

    private FloatingBubbleAnimator(Builder builder) {
        layoutConfig = builder.layoutConfig;
    }

    public static final class Builder {
        private LayoutConfig layoutConfig;

        public Builder layoutConfig(LayoutConfig val) {
            layoutConfig = val;
            return this;
        }

        public FloatingBubbleAnimator build() {
            return new FloatingBubbleAnimator(this);
        }
    }
}
