/*
 * Animates a view's layout height from a start value to a target value by rewriting its layout
 * params on each frame and asking for a new layout. The view must already have layout params, and
 * the caller starts it like any other Animation.
 */
package com.zenmetor.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    final int targetHeight;
    View view;
    int startHeight;

    public ResizeAnimation(View view, int targetHeight, int startHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend between the two heights, for example start 100, target 300, time 0.5 gives
        // 200; the int cast truncates fractions.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the framework that this animation changes the view's bounds rather than
     * only drawing it differently.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
